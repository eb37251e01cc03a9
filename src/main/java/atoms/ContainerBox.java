package atoms;

import util.ByteReader;

import collect.FixedList;

import java.util.Iterator;

final class ContainerBox implements Box {
   private final int type;
   public final FixedList children;

   private ContainerBox(int type, FixedList children) {
      this.type = type;
      this.children = children;
   }

   private static Box createBox(int type, int trackType, ByteReader input) {
      switch (type) {
         case 1751742049:
            return HeaderBox.parse(input);
         case 1752331379:
            return StreamHeaderBox.parse(input);
         case 1718776947:
            return StreamFormatBox.parse(trackType, input);
         case 1852994675:
            return StringBox.parse(input);
         default:
            return null;
      }
   }

   public static ContainerBox parseBoxes(int type, ByteReader input) {
      FixedList.Builder builder = new FixedList.Builder();
      int headerEnd = input.limit();
      int trackType = -2;
      while (input.bytesLeft() > 8) {
         int boxType = input.readLittleEndianInt();
         int boxEnd = input.readLittleEndianInt() + input.getPosition();
         input.setLimit(boxEnd);
         Box childBox;
         if (boxType == 1414744396) {
            childBox = parseBoxes(input.readLittleEndianInt(), input);
         } else {
            childBox = createBox(boxType, trackType, input);
         }
         if (childBox != null) {
            if (childBox.getType() == 1752331379) {
               trackType = ((StreamHeaderBox) childBox).getTrackType();
            }
            builder.add(childBox);
         }
         input.setPosition(boxEnd);
         input.setLimit(headerEnd);
      }
      return new ContainerBox(type, builder.build());
   }

   @Override
   public int getType() {
      return this.type;
   }

   public Box findChild(Class type) {
      Iterator iterator = this.children.iterator();

      Box child;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         child = (Box)iterator.next();
      } while (child.getClass() != type);

      return child;
   }
}
