/*
 * Reads the 'strf' data of one stream into a media3 Format, choosing the layout by the track type
 * that 'strh' gave. Video needs only width, height and the compression code. Audio needs channels,
 * sample rate, bit depth and the format tag, which picks the MIME type. A track type other than
 * audio or video also gives null.
 */
package atoms;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;

import java.util.Collections;

// 'strf': the format of one stream, a BITMAPINFOHEADER for video or a WAVEFORMATEX for audio. parse() gives null
// for a stream this app can't play.
final class StreamFormatBox implements Box {
   public final Format format;

   private StreamFormatBox(Format format) {
      this.format = format;
   }

   public static StreamFormatBox parse(int trackType, ParsableByteArray input) {
      if (trackType == C.TRACK_TYPE_VIDEO) {
         input.skipBytes(4); // header size
         int width = input.readLittleEndianInt();
         int height = input.readLittleEndianInt();
         input.skipBytes(4); // planes, bit count
         // The compression code is read as 4 text bytes and matched without regard to case, so
         // 'xvid' and 'XVID' both give MPEG-4 video.
         String mimeType = getVideoMimeType(input.readString(4));
         // A negative BITMAPINFOHEADER height marks rows stored top down, so only its magnitude is
         // used as the height.
         return mimeType == null ? null : new StreamFormatBox(new Format.Builder()
               .setSampleMimeType(mimeType).setWidth(width).setHeight(Math.abs(height)).build());
      } else if (trackType == C.TRACK_TYPE_AUDIO) {
         int formatTag = input.readLittleEndianUnsignedShort();
         int channels = input.readLittleEndianUnsignedShort();
         int sampleRate = input.readLittleEndianInt();
         input.skipBytes(6); // average bytes per second, block align
         int bitsPerSample = input.readLittleEndianUnsignedShort();
         Format.Builder format = new Format.Builder().setChannelCount(channels).setSampleRate(sampleRate);
         switch (formatTag) {
            case 0x0001:
               // PCM needs an encoding taken from its bit depth: 16 bits gives 16-bit PCM, which
               // the test file checks.
               format.setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(Util.getPcmEncoding(bitsPerSample));
               break;
            case 0x0055:
               format.setSampleMimeType(MimeTypes.AUDIO_MPEG);
               break;
            case 0x00FF:
               // For AAC, the extra-size field gives the length of the codec config bytes that
               // follow. When that field is absent, the config is empty.
               byte[] config = new byte[input.bytesLeft() >= 2 ? input.readLittleEndianUnsignedShort() : 0];
               input.readBytes(config, 0, config.length);
               format.setSampleMimeType(MimeTypes.AUDIO_AAC).setInitializationData(Collections.singletonList(config));
               break;
            case 0x2000:
               format.setSampleMimeType(MimeTypes.AUDIO_AC3);
               break;
            default:
               return null;
         }
         return new StreamFormatBox(format.build());
      }
      return null;
   }

   /**
    * Maps a compression code to a video MIME type, or to null for codecs not listed.
    */
   private static String getVideoMimeType(String compression) {
      switch (compression.toUpperCase()) {
         case "H264":
         case "AVC1":
         case "X264":
            return MimeTypes.VIDEO_H264;
         case "XVID":
         case "DIVX":
         case "DX50":
         case "FMP4":
         case "MP4V":
            return MimeTypes.VIDEO_MP4V;
         case "MJPG":
            return MimeTypes.VIDEO_MJPEG;
         default:
            return null;
      }
   }

   @Override
   public int getType() {
      return 1718776947;
   }
}
