/*
 * Holds a record's remaining bytes as one string; parse reads up to the buffer limit, which
 * ContainerBox sets to the record end.
 */
package atoms;

import androidx.media3.common.util.ParsableByteArray;

final class StringBox implements Box {
   public final String value;

   private StringBox(String value) {
      this.value = value;
   }

   public static StringBox parse(ParsableByteArray input) {
      return new StringBox(input.readString(input.bytesLeft()));
   }

   @Override
   public int getType() {
      return 1852994675;
   }
}
