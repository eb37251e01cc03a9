/*
 * Parses a run of little-endian type and size records from a byte buffer into an immutable tree of
 * boxes. Nested lists recurse, and recognised leaf types go to their own parsers. Each child is
 * read under a temporary limit at its own end, and then the position and limit are reset, so a
 * child parser that reads too little cannot throw the loop out of step. The track type from the
 * latest stream header child is passed to later stream format children.
 */
package atoms;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;

final class ContainerBox implements Box {
   private final int type;
   public final ImmutableList<Box> children;

   private ContainerBox(int type, ImmutableList<Box> children) {
      this.type = type;
      this.children = children;
   }

   /**
    * An unrecognised type returns null, and parseBoxes drops it, so unknown records are skipped
    * instead of failing the parse.
    */
   private static Box createBox(int type, int trackType, ParsableByteArray input) {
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

   public static ContainerBox parseBoxes(int type, ParsableByteArray input) {
      ImmutableList.Builder<Box> builder = new ImmutableList.Builder<>();
      int headerEnd = input.limit();
      // A stream format record that comes before any stream header is parsed with no track type.
      int trackType = C.TRACK_TYPE_NONE;
      // More than 8 bytes must remain to read a full type and size pair; a trailing fragment of 8
      // bytes or fewer is ignored.
      while (input.bytesLeft() > 8) {
         int boxType = input.readLittleEndianInt();
         // The size is counted from just after the size field: at position 100, a size of 20 moves
         // the position to 108 and gives an end of 128.
         int boxEnd = input.readLittleEndianInt() + input.getPosition();
         input.setLimit(boxEnd);
         Box childBox;
         if (boxType == 1414744396) {
            // A nested list's first int is its own type, which becomes the nested container's
            // type.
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

   /**
    * Compares exact classes, so a subclass never matches; returns the first match in parse order,
    * or null.
    */
   public Box findChild(Class<?> type) {
      Iterator<Box> iterator = this.children.iterator();

      Box child;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         child = iterator.next();
      } while (child.getClass() != type);

      return child;
   }
}
