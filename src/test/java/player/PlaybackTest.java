/*
 * Plays generated media files through the JsBridge and watches the player through the vsaEvents
 * the page receives, the shutter view and main.player. Files are written into the app's external
 * files directory and handed to Play as file: URIs. Host.waitFor advances the main looper, where
 * ExoPlayer reports, until the expected event appears. The controller is kept so tests can pause,
 * resume and deliver new intents to the activity.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import atoms.AviDemuxer;
import atoms.AviFile;

import com.brivetor.vsaclient.Host;
import com.brivetor.vsaclient.JsBridge;
import com.brivetor.vsaclient.Main;
import com.brivetor.vsaclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class PlaybackTest {
    /**
     * Kept alongside the activity so lifecycle steps can be driven.
     */
    private final ActivityController<Main> controller = Host.launch();
    private final Main main = controller.get();
    private final JsBridge vsaClient = Host.bridge(main);

    /**
     * Returns the written file as a file: URI string, the form Play takes.
     */
    private String write(String name, byte[] data) throws IOException {
        File file = new File(main.getExternalFilesDir(null), name);
        Files.write(file.toPath(), data);
        return Uri.fromFile(file).toString();
    }

    // Ten seconds of 8 kHz A-law as a WAV file. Robolectric has no decoder for it, so playback follows its clock.
    private String wav() throws IOException {
        // 44 header bytes plus 80000 data bytes. At 8000 one-byte samples per second, the data
        // lasts 10 s, the 10000 ms GetDuration returns below.
        ByteBuffer wav = ByteBuffer.allocate(44 + 80000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size, 36 + 80000, counts everything after its own 8-byte header. The 16-byte
        // fmt chunk gives format 6, one channel, 8000 Hz, 8000 bytes per second, 1-byte blocks and
        // 8 bits.
        wav.put("RIFF".getBytes()).putInt(36 + 80000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 6)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(80000);
        return write("silence.wav", wav.array());
    }

    @Test
    public void playsAFileToItsEnd() throws Exception {
        vsaClient.Play(wav(), "wav");
        Host.waitFor(() -> Host.sent("playerreadyEvent"));
        // The page must hear preparing before buffering.
        assertTrue(Host.urls.indexOf("javascript:document.dispatchEvent(vsaEvents.playerpreparingEvent)")
                < Host.urls.indexOf("javascript:document.dispatchEvent(vsaEvents.playerbufferingEvent)"));
        View shutter = main.findViewById(R.id.shutter);
        // The shutter is hidden once the player is ready and shows again when playback ends.
        assertEquals(View.GONE, shutter.getVisibility());
        assertEquals(1, vsaClient.IsPlaying());
        vsaClient.Pause();
        // The call is made off the main thread, as a page call is. It is awaited with waitFor so
        // the main looper keeps running while it waits, rather than with get alone.
        Future<Integer> duration = Executors.newSingleThreadExecutor().submit(vsaClient::GetDuration); // as the page calls it
        Host.waitFor(duration::isDone);
        assertEquals(10000, (int) duration.get());
        assertEquals(0, vsaClient.IsPlaying());
        Host.waitFor(() -> vsaClient.GetBufferPercentage() == 100);
        // SeekTo takes milliseconds: 9000 leaves one of the ten seconds before the ended event.
        vsaClient.SeekTo(9000);
        assertTrue(vsaClient.GetCurrentPosition() >= 9000);
        vsaClient.Start();
        Host.waitFor(() -> Host.sent("playerendedEvent"));
        assertEquals(View.VISIBLE, shutter.getVisibility());
        vsaClient.Stop();
        // Stop releases the player and clears the field.
        assertNull(main.player);
    }

    @Test
    public void aMissingFileIsAPlayerError() throws Exception {
        vsaClient.Play(Uri.fromFile(new File(main.getExternalFilesDir(null), "none.mp4")).toString(), "mp4");
        Host.waitFor(() -> Host.sent("playererrorEvent"));
    }

    @Test
    public void hlsPlaysThePlaylist() throws Exception {
        // Sixteen 11-byte frames; with 1024 samples per AAC frame, 16 × 1024 / 8000 = 2.048 s.
        ByteBuffer adts = ByteBuffer.allocate(16 * 11); // 16 AAC frames at 8 kHz: 2.048 s
        for (int i = 0; i < 16; i++) {
            adts.put(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x6C, 0x40, 0x01, 0x7F, (byte) 0xFC, 0, 0, 0, 0});
        }
        write("segment.aac", adts.array());
        // A single-segment, ended playlist. GetDuration reports the EXTINF length, 2.0 s as 2000
        // ms, not the 2.048 s of audio in the segment.
        vsaClient.Play(write("index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nsegment.aac\n"
                + "#EXT-X-ENDLIST\n").getBytes()), "HLS");
        Host.waitFor(() -> Host.sent("playerreadyEvent"));
        assertEquals(2000, vsaClient.GetDuration());
    }

    @Test
    public void aviPlaysThroughTheAppsDemuxer() throws Exception {
        // EXTRACTORS must list AviDemuxer first so AVI files reach it before any other extractor.
        assertTrue(PlayerController.EXTRACTORS.createExtractors()[0] instanceof AviDemuxer);
        vsaClient.Play(write("clip.avi", AviFile.build(true)), "avi");
        Host.waitFor(() -> Host.sent("playerreadyEvent"));
        // The test expects the clip from AviFile.build(true) to last 1000 ms.
        assertEquals(1000, vsaClient.GetDuration());
        vsaClient.SeekTo(600);
        assertTrue(vsaClient.GetCurrentPosition() >= 600);
        Host.waitFor(() -> Host.sent("playerendedEvent"));
    }

    @Test
    public void subtitlesFollowThePage() throws Exception {
        vsaClient.Play(wav(), "wav");
        vsaClient.EnableSubtitles(1);
        vsaClient.SetExternalSubtitles("de");
        // Read straight from the player's track selector to see the page's choices applied.
        DefaultTrackSelector.Parameters parameters = main.player.trackSelector.getParameters();
        assertEquals("de", parameters.preferredTextLanguages.get(0));
        assertFalse(parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        vsaClient.EnableSubtitles(0);
        assertTrue(main.player.trackSelector.getParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void pauseAndResumePlayOnFromThere() throws Exception {
        vsaClient.Play(wav(), "wav");
        // Waits for 300 ms of playback so a saved position can be told apart from the start.
        Host.waitFor(() -> vsaClient.GetCurrentPosition() >= 300);
        // Pausing the activity releases the player but keeps the position in resumePosition;
        // resume starts from at least there.
        controller.pause();
        assertNull(main.player);
        long saved = main.resumePosition;
        assertTrue(saved >= 300);
        controller.resume();
        assertTrue(vsaClient.GetCurrentPosition() >= saved);
        Host.waitFor(() -> vsaClient.IsPlaying() == 1);
        // A new intent also releases the player; SeekTo then creates it again at the requested
        // position.
        controller.newIntent(new Intent());
        assertNull(main.player);
        vsaClient.SeekTo(7000);
        assertNotNull(main.player);
        assertTrue(vsaClient.GetCurrentPosition() >= 7000);
    }
}
