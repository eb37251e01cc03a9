/*
 * Runs AviDemuxer over the generated AviFile bytes and checks what it writes to in-memory tracks:
 * formats, sample times, key frames and the SeekMap. extract() plays the player's loop. It reopens
 * the byte array at every position the demuxer asks to seek to, until the demuxer reports the end
 * of input. Each test gets a fresh demuxer, track map and SeekMap.
 */
package atoms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.TrackOutput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AviDemuxerTest {
    /**
     * Records the format, each sample's time and the numbers of the samples flagged as key frames.
     * The sample bytes themselves are discarded.
     */
    private static final class Track implements TrackOutput {
        Format format;
        final List<Long> times = new ArrayList<>();
        final List<Integer> keyFrames = new ArrayList<>();

        @Override
        public void format(Format format) {
            this.format = format;
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) throws IOException {
            // Returns however many bytes the read gave, which can be fewer than length.
            return input.read(new byte[length], 0, length);
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
            data.skipBytes(length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            if ((flags & C.BUFFER_FLAG_KEY_FRAME) != 0) {
                // A key frame is recorded by its index in times, taken before its own time is
                // added.
                keyFrames.add(times.size());
            }
            times.add(timeUs);
        }
    }

    private final AviDemuxer demuxer = new AviDemuxer();
    private final Map<Integer, Track> tracks = new HashMap<>();
    private SeekMap seekMap;

    private static ExtractorInput open(byte[] file, long position) throws IOException {
        ByteArrayDataSource source = new ByteArrayDataSource(file);
        source.open(new DataSpec.Builder().setUri(Uri.EMPTY).setPosition(position).build());
        // The input is given the opening position, so getPosition() matches file offsets even when
        // the file is opened partway through.
        return new DefaultExtractorInput(source, position, file.length);
    }

    private void extract(byte[] file, long position) throws IOException {
        PositionHolder seekPosition = new PositionHolder();
        ExtractorInput input = open(file, position);
        int result;
        // RESULT_CONTINUE just calls read() again on the same input. Only a seek reopens the file.
        while ((result = demuxer.read(input, seekPosition)) != Extractor.RESULT_END_OF_INPUT) {
            if (result == Extractor.RESULT_SEEK) {
                input = open(file, seekPosition.position);
            }
        }
    }

    private void init(byte[] file) throws IOException {
        // sniff() only peeks on its own input, and the full extraction then starts from offset 0.
        assertTrue(demuxer.sniff(open(file, 0)));
        demuxer.init(new ExtractorOutput() {
            @Override
            public TrackOutput track(int id, int type) {
                // Tracks are keyed by the id the demuxer passes, which is the stream number.
                return tracks.computeIfAbsent(id, key -> new Track());
            }

            @Override
            public void endTracks() {
            }

            @Override
            public void seekMap(SeekMap map) {
                seekMap = map;
            }
        });
        extract(file, 0);
    }

    private static List<Long> times(long... timesMs) {
        List<Long> list = new ArrayList<>();
        for (long time : timesMs) {
            list.add(time * 1000);
        }
        return list;
    }

    @Test
    public void streamsOfNestedListsGetTheirChunksByNumber() throws IOException {
        init(AviFile.build(true));
        Format video = tracks.get(0).format;
        assertEquals(MimeTypes.VIDEO_MJPEG, video.sampleMimeType);
        assertEquals(16, video.width);
        // trim() drops the NUL that ends the stored name.
        assertEquals("Camera", video.label.trim());
        Format audio = tracks.get(1).format;
        assertEquals(MimeTypes.AUDIO_RAW, audio.sampleMimeType);
        assertEquals(8000, audio.sampleRate);
        assertEquals(C.ENCODING_PCM_16BIT, audio.pcmEncoding);
        // Video runs at 10 frames per second, and each audio chunk holds 1600 bytes, or 800 16-bit
        // samples at 8000 Hz. So both streams step by 100 ms.
        List<Long> tenthsOfASecond = times(0, 100, 200, 300, 400, 500, 600, 700, 800, 900);
        assertEquals(tenthsOfASecond, tracks.get(0).times);
        assertEquals(tenthsOfASecond, tracks.get(1).times);
    }

    @Test
    public void keyFramesOfTheIndexAreTheSeekPoints() throws IOException {
        byte[] file = AviFile.build(true);
        init(file);
        // The index flags chunks 0 and 10 of the interleaved sequence, which are video frames 0
        // and 5. Every audio entry is flagged.
        assertEquals(Arrays.asList(0, 5), tracks.get(0).keyFrames);
        assertEquals(10, tracks.get(1).keyFrames.size());
        assertTrue(seekMap.isSeekable());
        assertEquals(1_000_000, seekMap.getDurationUs());
        // 300 ms lies between the key frames at 0 and 500 ms, so those two bracket it. At 700 ms
        // the earlier point is still frame 5.
        SeekMap.SeekPoints points = seekMap.getSeekPoints(300_000);
        assertEquals(0, points.first.timeUs);
        assertEquals(500_000, points.second.timeUs);
        SeekPoint frame5 = seekMap.getSeekPoints(500_000).first;
        assertEquals(frame5, seekMap.getSeekPoints(700_000).first);

        // Only the video times are cleared, so the check below sees just the frames read after the
        // seek.
        tracks.get(0).times.clear();
        // frame5.position lies inside 'movi', so seek() queues no jump and reading starts right at
        // that chunk.
        demuxer.seek(frame5.position, frame5.timeUs);
        extract(file, frame5.position);
        assertEquals(times(500, 600, 700, 800, 900), tracks.get(0).times);
    }

    @Test
    public void aFileWithoutIndexPlaysUnseekable() throws IOException {
        init(AviFile.build(false));
        // The duration still comes from the main header. All 10 samples of each stream still
        // arrive, because readIndex(null) sends reading back to 'movi'.
        assertFalse(seekMap.isSeekable());
        assertEquals(1_000_000, seekMap.getDurationUs());
        assertEquals(10, tracks.get(0).times.size());
        assertEquals(10, tracks.get(1).times.size());
    }

    @Test
    public void sniffTakesOnlyAvi() throws IOException {
        byte[] wave = AviFile.build(false);
        // Bytes 8 to 11 hold the form type, so overwriting them is the only change to the file.
        System.arraycopy("WAVE".getBytes(), 0, wave, 8, 4);
        assertFalse(demuxer.sniff(open(wave, 0)));
    }
}
