/*
 * Demuxes an AVI file in two passes driven by read(). The first pass turns the headers into
 * tracks, jumps over the sample data to the index, and loads the index. A seek back to the start
 * of the 'movi' data then lets the second pass give each chunk to its table as a sample. The
 * passes hand over only through pendingPosition, which the next read() call returns as a seek
 * request. A sample that is not finished at the end of one read() call goes on through current and
 * chunkEnd in the next call.
 */
package atoms;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// The app's AVI (RIFF) extractor: a track and a SampleTable for each audio and video stream of the 'hdrl' list,
// the 'idx1' index into those tables, then each chunk of the 'movi' list to the table that matches its id.
public final class AviDemuxer implements Extractor {
   private static final int RIFF = 1179011410;
   private static final int AVI = 541677121;
   private static final int LIST = 1414744396;
   private static final int HDRL = 1819436136;
   private static final int STRL = 1819440243;
   private static final int MOVI = 1769369453;
   private static final int IDX1 = 829973609;
   private static final int KEY_FRAME = 0x10;
   private static final long NO_POSITION = -1L;

   /**
    * Twelve bytes fit the RIFF header that sniff() peeks at. read() reuses the same buffer for
    * 8-byte chunk headers and 4-byte list types.
    */
   private final ParsableByteArray scratch = new ParsableByteArray(12);
   private ExtractorOutput output;
   /**
    * Null until 'hdrl' has been read, and read() relies on that null to tell whether headers were
    * seen at all.
    */
   private List<SampleTable> tables;
   /**
    * The table whose key frames back the SeekMap. It stays null when no stream got a table.
    */
   private SampleTable seekTable;
   private long durationUs = C.TIME_UNSET;
   /**
    * File offset just after the 'movi' FourCC, where the second pass starts. moviEnd is where that
    * list's data ends.
    */
   private long moviStart;
   private long moviEnd;
   private boolean indexRead;
   /**
    * A position that the next read() call returns as RESULT_SEEK, or NO_POSITION when no jump is
    * due.
    */
   private long pendingPosition = NO_POSITION;
   /**
    * The table of a chunk whose sample is still being written, so read() resumes it before parsing
    * a new header. chunkEnd is that chunk's end, pad byte included.
    */
   private SampleTable current;
   private long chunkEnd;

   @Override
   public boolean sniff(ExtractorInput input) throws IOException {
      input.peekFully(this.scratch.getData(), 0, 12);
      this.scratch.setPosition(0);
      int riff = this.scratch.readLittleEndianInt();
      this.scratch.skipBytes(4);
      return riff == RIFF && this.scratch.readLittleEndianInt() == AVI;
   }

   @Override
   public void init(ExtractorOutput output) {
      this.output = output;
   }

   @Override
   public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
      // A queued jump, from the 'movi' list, readIndex() or seek(), comes before any other work.
      if (this.pendingPosition != NO_POSITION) {
         seekPosition.position = this.pendingPosition;
         this.pendingPosition = NO_POSITION;
         return RESULT_SEEK;
      }
      if (this.current != null) {
         // writeSample may return before the chunk is done. A true result ends the sample, and the
         // input then moves to chunkEnd so that the next header read lines up past any pad byte.
         if (this.current.writeSample(input)) {
            this.current = null;
            input.skipFully((int) (this.chunkEnd - input.getPosition()));
         }
         return RESULT_CONTINUE;
      }
      if (input.getPosition() == 0) {
         input.skipFully(12); // 'RIFF', size, 'AVI '
         return RESULT_CONTINUE;
      }
      // Only the second pass stops at moviEnd. The first pass jumps over the 'movi' data and reads
      // on to the index.
      if (this.indexRead && input.getPosition() >= this.moviEnd) {
         return RESULT_END_OF_INPUT;
      }
      // With allowEndOfInput true, a clean end of input before the header gives false instead of
      // an exception.
      if (!input.readFully(this.scratch.getData(), 0, 8, true)) {
         if (this.indexRead || this.tables == null) {
            return RESULT_END_OF_INPUT;
         }
         this.readIndex(null); // the file ends after 'movi': it has no index
         return RESULT_CONTINUE;
      }
      this.scratch.setPosition(0);
      int id = this.scratch.readLittleEndianInt();
      int size = this.scratch.readLittleEndianInt();
      long position = input.getPosition();
      // RIFF chunks are padded to an even length, so a 3-byte chunk whose data starts at 100 ends
      // at 104.
      this.chunkEnd = position + size + (size & 1);
      if (id == LIST) {
         // A LIST's size counts its 4-byte type, which is why the lengths read or skipped below
         // are size - 4.
         input.readFully(this.scratch.getData(), 0, 4);
         this.scratch.setPosition(0);
         int listType = this.scratch.readLittleEndianInt();
         if (listType == HDRL && this.tables == null) {
            ParsableByteArray headers = new ParsableByteArray(size - 4);
            input.readFully(headers.getData(), 0, size - 4);
            this.readHeaders(ContainerBox.parseBoxes(HDRL, headers));
         } else if (listType == MOVI && !this.indexRead) {
            // position is where the 'movi' FourCC sits, so its data begins 4 bytes later and ends
            // size bytes after position.
            this.moviStart = position + 4;
            this.moviEnd = position + size;
            this.pendingPosition = this.chunkEnd; // the index follows the 'movi' list
         } else if (!this.indexRead) {
            // In the first pass, lists other than 'hdrl' and 'movi' are passed over unread.
            input.skipFully(size - 4);
         } // else a 'rec ' list inside 'movi': its chunks follow
      } else if (id == IDX1 && !this.indexRead) {
         ParsableByteArray index = new ParsableByteArray(size);
         input.readFully(index.getData(), 0, size);
         this.readIndex(index);
      } else {
         // Before the index is read, no table takes samples, so every chunk is skipped.
         // Afterwards, a chunk whose id no table matches is skipped too, pad byte included.
         this.current = this.indexRead ? this.findTable(id) : null;
         if (this.current != null) {
            // The table gets the chunk's byte length before writeSample() is first called on the
            // next read().
            this.current.setSampleSize(size);
         } else {
            input.skipFully((int) (this.chunkEnd - position));
         }
      }
      return RESULT_CONTINUE;
   }

   /**
    * Turns the parsed 'hdrl' tree into one track and one SampleTable for each stream list that has
    * both a header and a format.
    */
   private void readHeaders(ContainerBox headers) {
      HeaderBox header = (HeaderBox) headers.findChild(HeaderBox.class);
      if (header != null) {
         // Without a main header the duration stays C.TIME_UNSET.
         this.durationUs = header.getDurationUs();
      }
      this.tables = new ArrayList<>();
      int streamNumber = 0;
      for (Box child : headers.children) {
         if (!(child instanceof ContainerBox) || ((ContainerBox) child).getType() != STRL) {
            continue;
         }
         ContainerBox list = (ContainerBox) child;
         // Every 'strl' takes the next number even when it is skipped below. So if stream 0 is
         // skipped, the next list still gets track id 1.
         int number = streamNumber++;
         StreamHeaderBox streamHeader = (StreamHeaderBox) list.findChild(StreamHeaderBox.class);
         StreamFormatBox streamFormat = (StreamFormatBox) list.findChild(StreamFormatBox.class);
         if (streamHeader == null || streamFormat == null) {
            continue;
         }
         Format.Builder format = streamFormat.format.buildUpon().setId(number);
         StringBox name = (StringBox) list.findChild(StringBox.class);
         if (name != null) {
            format.setLabel(name.value);
         }
         TrackOutput track = this.output.track(number, streamHeader.getTrackType());
         track.format(format.build());
         SampleTable table = new SampleTable(number, streamHeader, track);
         this.tables.add(table);
         // Seeks go to the key frames of the video stream, else of the first stream.
         if (this.seekTable == null || streamHeader.getTrackType() == C.TRACK_TYPE_VIDEO && this.seekTable.isAudio()) {
            // && binds before ||, so a later video table takes over only while the current one
            // reports isAudio().
            this.seekTable = table;
         }
      }
      this.output.endTracks();
   }

   // Index entries: chunk id, flags, offset of the chunk from the 'movi' FourCC (or from the file's start), size.
   private void readIndex(ParsableByteArray index) {
      boolean seekable = index != null && index.bytesLeft() >= 16;
      if (seekable) {
         // Bytes 8 to 11 hold the first entry's offset. An offset below moviStart cannot be the
         // absolute position of a 'movi' chunk, so offsets are then counted from the 'movi' FourCC
         // at moviStart - 4. The test file's first offset, 4, lands exactly on moviStart.
         index.setPosition(8);
         long base = index.readLittleEndianUnsignedInt() < this.moviStart ? this.moviStart - 4 : 0;
         index.setPosition(0);
         while (index.bytesLeft() >= 16) {
            SampleTable table = this.findTable(index.readLittleEndianInt());
            boolean isKeyFrame = (index.readLittleEndianInt() & KEY_FRAME) != 0;
            long offset = base + index.readLittleEndianUnsignedInt();
            index.skipBytes(4);
            // Entries for ids that no table matches are still read in full and then dropped, so
            // the loop always moves 16 bytes.
            if (table != null) {
               table.addSample(offset, isKeyFrame);
            }
         }
      }
      // Every table is finished, with or without an index, before the second pass gives it
      // samples.
      for (SampleTable table : this.tables) {
         table.finish();
      }
      this.output.seekMap(!seekable || this.seekTable == null ? new SeekMap.Unseekable(this.durationUs) : new SeekMap() {
         @Override
         public boolean isSeekable() {
            return true;
         }

         @Override
         public long getDurationUs() {
            return durationUs;
         }

         @Override
         public SeekPoints getSeekPoints(long timeUs) {
            return seekTable.getSeekPoints(timeUs);
         }
      });
      // Sample chunks are accepted from now on, and the next read() jumps back to the first chunk
      // after the 'movi' FourCC.
      this.indexRead = true;
      this.pendingPosition = this.moviStart;
   }

   /**
    * Searches the tables in stream order. The first table that claims the id wins, and the result
    * is null when none does.
    */
   private SampleTable findTable(int chunkId) {
      for (SampleTable table : this.tables) {
         if (table.matchesChunkId(chunkId)) {
            return table;
         }
      }
      return null;
   }

   @Override
   public void seek(long position, long timeUs) {
      // Drops any half-written sample and any queued jump, so nothing from the old position
      // carries over.
      this.current = null;
      this.pendingPosition = NO_POSITION;
      if (this.indexRead) {
         // A position before the 'movi' data would lead read() back into the headers, so it is
         // raised to moviStart. For example, seek(0, 0) queues a jump to moviStart that the next
         // read() returns as RESULT_SEEK.
         long target = Math.max(position, this.moviStart);
         for (SampleTable table : this.tables) {
            table.seekTo(target);
         }
         if (target != position) {
            this.pendingPosition = target;
         }
      }
   }

   @Override
   public void release() {
   }
}
