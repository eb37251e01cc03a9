/*
 * Indexes one audio or video stream of a chunk-based file and then drives reading and seeking for
 * it. During indexing, addSample records each chunk's file offset and key-frame flag, and finish
 * then trims the arrays; both must happen before any seek. Times come from scaling a sample index
 * by durationUs over lengthInChunks. During reading, setSampleSize starts a sample, writeSample is
 * called until it returns true, and seekTo moves currentIndex to the key frame at or before a byte
 * position.
 */
package atoms;

import androidx.media3.common.C;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;
import java.util.Arrays;

final class SampleTable {
   private int currentIndex;
   private final StreamHeaderBox streamHeader;
   private final int chunkId;
   private final long durationUs;
   private final TrackOutput trackOutput;
   private final int alternativeChunkId;
   /**
    * These parallel arrays grow in step and stay sorted ascending because samples are added in
    * file order; the binary searches depend on this.
    */
   private long[] keyFrameOffsets;
   private int[] keyFrameIndices;
   private int keyFrameCount;
   private int chunkSize;
   private int lengthInChunks;
   private int sampleIndex;
   private long firstChunkOffset;
   private int remainingBytes;

   public SampleTable(int trackNumber, StreamHeaderBox streamHeader, TrackOutput trackOutput) {
      this.streamHeader = streamHeader;
      int type = streamHeader.getTrackType();
      Assertions.checkArgument(type == C.TRACK_TYPE_AUDIO || type == C.TRACK_TYPE_VIDEO);
      // The chunk id is a type-specific tag with the track number's digits in its low bytes;
      // matchesChunkId compares chunk headers against it.
      this.chunkId = buildTag(trackNumber, type == C.TRACK_TYPE_VIDEO ? 1667497984 : 1651965952);
      this.durationUs = streamHeader.getDuration();
      this.trackOutput = trackOutput;
      // Only video gets a second accepted id; audio stores -1.
      this.alternativeChunkId = type == C.TRACK_TYPE_VIDEO ? buildTag(trackNumber, 1650720768) : -1;
      this.firstChunkOffset = C.POSITION_UNSET;
      this.keyFrameOffsets = new long[512];
      this.keyFrameIndices = new int[512];
      this.lengthInChunks = streamHeader.length;
   }

   // Places the two ASCII digits of the track number into the low bytes of the tag.
   private static int buildTag(int trackNumber, int tag) {
      int tens = trackNumber / 10;
      // Shifting binds looser than addition and tighter than OR, so track 7 gives ('7' << 8) | '0'
      // = 14080 | 48 = 14128 before the tag is ORed in.
      return trackNumber % 10 + 48 << 8 | tens + 48 | tag;
   }

   private long scaleToTime(int value) {
      // Multiplies before dividing to keep precision: with durationUs 10,000,000 and
      // lengthInChunks 250, index 1 gives 40,000 µs and index 25 gives 1,000,000 µs.
      return this.durationUs * value / this.lengthInChunks;
   }

   private SeekPoint keyFrameSeekPoint(int index) {
      // The time is the key frame's sample index times the per-sample duration, paired with that
      // key frame's byte offset.
      return new SeekPoint(this.keyFrameIndices[index] * this.getSampleDuration(), this.keyFrameOffsets[index]);
   }

   public void advance() {
      this.currentIndex++;
   }

   public void addSample(long offset, boolean isKeyFrame) {
      // The first offset seen becomes the only seek target when the stream has no key frames.
      if (this.firstChunkOffset == C.POSITION_UNSET) {
         this.firstChunkOffset = offset;
      }
      if (isKeyFrame) {
         // When full, both arrays grow by half, 512 to 768 to 1152, and they keep the same length.
         if (this.keyFrameCount == this.keyFrameIndices.length) {
            this.keyFrameOffsets = Arrays.copyOf(this.keyFrameOffsets, this.keyFrameOffsets.length * 3 / 2);
            this.keyFrameIndices = Arrays.copyOf(this.keyFrameIndices, this.keyFrameIndices.length * 3 / 2);
         }
         this.keyFrameOffsets[this.keyFrameCount] = offset;
         this.keyFrameIndices[this.keyFrameCount] = this.sampleIndex;
         this.keyFrameCount++;
      }
      this.sampleIndex++;
   }

   public void finish() {
      // Trimming drops the unused slots, so later binary searches see only real entries.
      this.keyFrameOffsets = Arrays.copyOf(this.keyFrameOffsets, this.keyFrameCount);
      this.keyFrameIndices = Arrays.copyOf(this.keyFrameIndices, this.keyFrameCount);
      // For audio with a nonzero header sample size and at least one key frame, the time base
      // becomes the key frame count, so times are scaled per indexed chunk.
      if (this.isAudio() && this.streamHeader.sampleSize != 0 && this.keyFrameCount > 0) {
         this.lengthInChunks = this.keyFrameCount;
      }
   }

   public long getCurrentTime() {
      return this.scaleToTime(this.currentIndex);
   }

   public long getSampleDuration() {
      return this.scaleToTime(1);
   }

   public SeekMap.SeekPoints getSeekPoints(long timeUs) {
      if (this.keyFrameCount == 0) {
         return new SeekMap.SeekPoints(new SeekPoint(0L, this.firstChunkOffset));
      } else {
         // With a 40,000 µs sample duration, 1,000,000 µs maps to sample 25. The floor search
         // returns the last key frame at or before 25, or entry 0 if all are later. An exact hit
         // gives one point; otherwise the next key frame, if any, is added as the second point.
         int index = (int)(timeUs / this.getSampleDuration());
         int left = Util.binarySearchFloor(this.keyFrameIndices, index, true, true);
         if (this.keyFrameIndices[left] == index) {
            return new SeekMap.SeekPoints(this.keyFrameSeekPoint(left));
         } else {
            SeekPoint seekPoint = this.keyFrameSeekPoint(left);
            return left + 1 < this.keyFrameOffsets.length ? new SeekMap.SeekPoints(seekPoint, this.keyFrameSeekPoint(left + 1)) : new SeekMap.SeekPoints(seekPoint);
         }
      }
   }

   public boolean matchesChunkId(int chunkId) {
      return this.chunkId == chunkId || this.alternativeChunkId == chunkId;
   }

   public boolean isAudio() {
      return (this.chunkId & 0x62770000) == 0x62770000;
   }

   public boolean isSyncSample() {
      // Needs the trimmed, sorted key-frame indices from finish.
      return Arrays.binarySearch(this.keyFrameIndices, this.currentIndex) >= 0;
   }

   public boolean writeSample(ExtractorInput input) throws IOException {
      // sampleData may take fewer bytes than asked, so the caller keeps calling until this returns
      // true.
      this.remainingBytes -= this.trackOutput.sampleData(input, this.remainingBytes, false);
      boolean finished = this.remainingBytes == 0;
      if (finished) {
         // A zero-size chunk writes no metadata but still advances the index, so later timestamps
         // stay aligned.
         if (this.chunkSize > 0) {
            this.trackOutput.sampleMetadata(this.getCurrentTime(), this.isSyncSample() ? C.BUFFER_FLAG_KEY_FRAME : 0, this.chunkSize, 0, null);
         }
         this.advance();
      }
      return finished;
   }

   public void setSampleSize(int size) {
      this.chunkSize = size;
      this.remainingBytes = size;
   }

   public void seekTo(long position) {
      if (this.keyFrameCount == 0) {
         this.currentIndex = 0;
      } else {
         // The floor search over byte offsets clamps positions before the first key frame to entry
         // 0.
         int index = Util.binarySearchFloor(this.keyFrameOffsets, position, true, true);
         this.currentIndex = this.keyFrameIndices[index];
      }
   }
}
