/*
 * Reads an AVI stream header into its stream type, time scale, rate, length and sample size, and
 * derives a track type and a duration from them.
 */
package atoms;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;

// 'strh': the header of one stream of an AVI file.
final class StreamHeaderBox implements Box {
   private static final int TYPE_AUDS = 1935963489;
   private static final int TYPE_VIDS = 1935960438;
   private final int streamType;
   private final int scale;
   private final int rate;
   public final int length;
   public final int sampleSize;

   private StreamHeaderBox(int streamType, int scale, int rate, int length, int sampleSize) {
      this.streamType = streamType;
      this.scale = scale;
      this.rate = rate;
      this.length = length;
      this.sampleSize = sampleSize;
   }

   public static StreamHeaderBox parse(ParsableByteArray input) {
      int streamType = input.readLittleEndianInt();
      input.skipBytes(16); // handler, flags, priority, language, initial frames
      int scale = input.readLittleEndianInt();
      int rate = input.readLittleEndianInt();
      input.skipBytes(4); // start
      int length = input.readLittleEndianInt();
      input.skipBytes(8); // suggested buffer size, quality
      return new StreamHeaderBox(streamType, scale, rate, length, input.readLittleEndianInt());
   }

   public int getTrackType() {
      // Only the 'auds' and 'vids' stream types map to a track type. Any other type gives
      // C.TRACK_TYPE_UNKNOWN.
      switch (this.streamType) {
         case TYPE_AUDS:
            return C.TRACK_TYPE_AUDIO;
         case TYPE_VIDS:
            return C.TRACK_TYPE_VIDEO;
         default:
            return C.TRACK_TYPE_UNKNOWN;
      }
   }

   /**
    * length counts units of scale/rate seconds, so the duration is length × 1,000,000 × scale /
    * rate µs. The test video's 10 frames at scale 1 and rate 10 give 1,000,000 µs.
    * scaleLargeTimestamp keeps the product from overflowing.
    */
   public long getDuration() {
      return Util.scaleLargeTimestamp(this.length, C.MICROS_PER_SECOND * this.scale, this.rate);
   }

   @Override
   public int getType() {
      return 1752331379;
   }
}
