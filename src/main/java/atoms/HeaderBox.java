/*
 * Keeps the two fields of the AVI main header that a file duration needs.
 */
package atoms;

import androidx.media3.common.util.ParsableByteArray;

// 'avih': the AVI main header.
final class HeaderBox implements Box {
   private final int frameDurationUs;
   private final int totalFrames;

   private HeaderBox(int frameDurationUs, int totalFrames) {
      this.frameDurationUs = frameDurationUs;
      this.totalFrames = totalFrames;
   }

   public static HeaderBox parse(ParsableByteArray input) {
      int frameDurationUs = input.readLittleEndianInt();
      input.skipBytes(12); // max bytes per second, padding granularity, flags
      return new HeaderBox(frameDurationUs, input.readLittleEndianInt());
   }

   /**
    * Microseconds per frame times frame count: 100000 × 10 gives 1,000,000 µs. The long cast keeps
    * the product from overflowing an int.
    */
   public long getDurationUs() {
      return (long) this.frameDurationUs * this.totalFrames;
   }

   @Override
   public int getType() {
      return 1751742049;
   }
}
