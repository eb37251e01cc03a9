package atoms;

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
   private final StreamHeaderBox source;
   private final int sampleType;
   private final long totalDuration;
   private final TrackOutput writer;
   private final int secondaryType;
   private long[] timestamps;
   private int[] sampleSizes;
   private int storedCount;
   private int sampleDuration;
   private int timescale;
   private int sampleIndex;
   private long firstTimestamp;
   private int remainingBytes;

   public SampleTable(int trackNumber, StreamHeaderBox source, TrackOutput writer) {
      this.source = source;
      int type = source.getTrackType();
      Assertions.checkArgument(type == 1 || type == 2);
      this.sampleType = buildTag(trackNumber, type == 2 ? 1667497984 : 1651965952);
      this.totalDuration = source.getDuration();
      this.writer = writer;
      this.secondaryType = type == 2 ? buildTag(trackNumber, 1650720768) : -1;
      this.firstTimestamp = -1L;
      this.timestamps = new long[512];
      this.sampleSizes = new int[512];
      this.timescale = source.length;
   }

   // Places the two ASCII digits of the track number into the low bytes of the tag.
   private static int buildTag(int trackNumber, int tag) {
      int tens = trackNumber / 10;
      return trackNumber % 10 + 48 << 8 | tens + 48 | tag;
   }

   private long scaleToTime(int value) {
      return this.totalDuration * value / this.timescale;
   }

   private SeekPoint sampleAt(int index) {
      return new SeekPoint(this.sampleSizes[index] * this.getSampleDuration(), this.timestamps[index]);
   }

   public void advance() {
      this.currentIndex++;
   }

   public void addSample(long timestamp, boolean isSync) {
      if (this.firstTimestamp == -1L) {
         this.firstTimestamp = timestamp;
      }
      if (isSync) {
         if (this.storedCount == this.sampleSizes.length) {
            this.timestamps = Arrays.copyOf(this.timestamps, this.timestamps.length * 3 / 2);
            this.sampleSizes = Arrays.copyOf(this.sampleSizes, this.sampleSizes.length * 3 / 2);
         }
         this.timestamps[this.storedCount] = timestamp;
         this.sampleSizes[this.storedCount] = this.sampleIndex;
         this.storedCount++;
      }
      this.sampleIndex++;
   }

   public void finish() {
      this.timestamps = Arrays.copyOf(this.timestamps, this.storedCount);
      this.sampleSizes = Arrays.copyOf(this.sampleSizes, this.storedCount);
      if (this.isQuickTime() && this.source.sampleSize != 0 && this.storedCount > 0) {
         this.timescale = this.storedCount;
      }
   }

   public long getCurrentTime() {
      return this.scaleToTime(this.currentIndex);
   }

   public long getSampleDuration() {
      return this.scaleToTime(1);
   }

   public SeekMap.SeekPoints getSeekPoints(long timeUs) {
      if (this.storedCount == 0) {
         return new SeekMap.SeekPoints(new SeekPoint(0L, this.firstTimestamp));
      } else {
         int index = (int)(timeUs / this.getSampleDuration());
         int left = Util.binarySearchFloor(this.sampleSizes, index, true, true);
         if (this.sampleSizes[left] == index) {
            return new SeekMap.SeekPoints(this.sampleAt(left));
         } else {
            SeekPoint seekPoint = this.sampleAt(left);
            return left + 1 < this.timestamps.length ? new SeekMap.SeekPoints(seekPoint, this.sampleAt(left + 1)) : new SeekMap.SeekPoints(seekPoint);
         }
      }
   }

   public boolean matchesType(int trackType) {
      return this.sampleType == trackType || this.secondaryType == trackType;
   }

   public boolean isQuickTime() {
      return (this.sampleType & 0x62770000) == 1651965952;
   }

   public boolean isSyncSample() {
      return Arrays.binarySearch(this.sampleSizes, this.currentIndex) >= 0;
   }

   public boolean writeSample(ExtractorInput input) throws IOException {
      this.remainingBytes = this.remainingBytes - this.writer.sampleData(input, this.remainingBytes, false);
      boolean finished = this.remainingBytes == 0;
      if (finished) {
         if (this.sampleDuration > 0) {
            this.writer.sampleMetadata(this.getCurrentTime(), this.isSyncSample() ? 1 : 0, this.sampleDuration, 0, null);
         }
         this.advance();
      }
      return finished;
   }

   public void setSampleSize(int size) {
      this.sampleDuration = size;
      this.remainingBytes = size;
   }

   public void seekTo(long timeUs) {
      if (this.storedCount == 0) {
         this.currentIndex = 0;
      } else {
         int sampleIndex = Util.binarySearchFloor(this.timestamps, timeUs, true, true);
         this.currentIndex = this.sampleSizes[sampleIndex];
      }
   }
}
