package atoms;

import util.ByteReader;

final class StringBox implements Box {
   public final String value;

   private StringBox(String value) {
      this.value = value;
   }

   public static StringBox parse(ByteReader input) {
      return new StringBox(input.readString(input.bytesLeft()));
   }

   @Override
   public int getType() {
      return 1852994675;
   }
}
