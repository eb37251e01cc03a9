/*
 * Builds the test AVI in little-endian buffers. chunk() writes an id, a length and the body padded
 * to an even size. list() puts a type and its children inside such a chunk. build() assembles the
 * header lists, the interleaved sample chunks and, when asked, the index that points at them.
 */
package atoms;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Test data: a one-second AVI. Stream 0 is video (10 MJPG frames of 3 bytes, key frames 0 and 5, named "Camera"),
// stream 1 audio (10 chunks of 100 ms of 8 kHz mono 16-bit PCM), interleaved in 'movi', with or without 'idx1'.
public final class AviFile {
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int fourcc(String id) {
        // Reading the ASCII bytes as little-endian gives the same int that AviDemuxer reads for
        // that FourCC in a file.
        return ByteBuffer.wrap(id.getBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = le(values.length * 4);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    private static byte[] chunk(String id, byte[] body) {
        // The buffer has room for the pad, so an odd body is followed by one zero byte: a 3-byte
        // body makes a 12-byte chunk.
        return le(8 + body.length + (body.length & 1)).put(id.getBytes()).putInt(body.length).put(body).array();
    }

    private static byte[] list(String id, String type, byte[]... children) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(type.getBytes());
        for (byte[] child : children) {
            body.writeBytes(child);
        }
        return chunk(id, body.toByteArray());
    }

    public static byte[] build(boolean withIndex) {
        byte[][] chunks = new byte[20][];
        ByteBuffer index = le(20 * 16);
        // Video chunks take 12 bytes and audio chunks 1608, so frame 5, which is chunk 10, sits at
        // 4 + 5 × 1620 = 8104.
        int offset = 4; // from the 'movi' FourCC
        for (int i = 0; i < 20; i++) {
            boolean video = i % 2 == 0;
            chunks[i] = chunk(video ? "00dc" : "01wb", new byte[video ? 3 : 1600]);
            // Flag 0x10 marks every audio entry and entries 0 and 10, the video key frames. The
            // size field is the body length without its pad.
            index.put((video ? "00dc" : "01wb").getBytes()).putInt(!video || i % 10 == 0 ? 0x10 : 0)
                    .putInt(offset).putInt(video ? 3 : 1600);
            offset += chunks[i].length;
        }
        // In the main header, the first word (100000 µs per frame) and the fifth (10 frames) give
        // the 1 s duration. Each stream header's scale, rate and length sit where StreamHeaderBox
        // reads them. Without an index, the empty array adds no bytes.
        return list("RIFF", "AVI ",
                list("LIST", "hdrl",
                        chunk("avih", ints(100000, 0, 0, 0x10, 10, 0, 2, 0, 16, 16, 0, 0, 0, 0)),
                        list("LIST", "strl",
                                chunk("strh", ints(fourcc("vids"), fourcc("MJPG"), 0, 0, 0, 1, 10, 0, 10, 0, -1, 0, 0, 0)),
                                chunk("strf", le(40).putInt(40).putInt(16).putInt(16).putShort((short) 1)
                                        .putShort((short) 24).putInt(fourcc("MJPG")).array()),
                                chunk("strn", "Camera\0".getBytes())),
                        list("LIST", "strl",
                                chunk("strh", ints(fourcc("auds"), 0, 0, 0, 0, 1, 8000, 0, 8000, 0, -1, 2, 0, 0)),
                                chunk("strf", le(18).putShort((short) 1).putShort((short) 1).putInt(8000)
                                        .putInt(16000).putShort((short) 2).putShort((short) 16).array()))),
                list("LIST", "movi", chunks),
                withIndex ? chunk("idx1", index.array()) : new byte[0]);
    }
}
