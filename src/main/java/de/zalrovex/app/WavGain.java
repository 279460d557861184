/*
 * Scales the 8- or 16-bit PCM samples of a WAV file in place by a gain clamped to 0..3. After
 * checking the RIFF and WAVE tags, it walks the chunks, reads format and bit depth from "fmt ",
 * then rewrites the first "data" chunk in pieces of up to 8192 bytes. Each piece is read, scaled
 * with clamping and written back over the same bytes.
 */
package de.zalrovex.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Scales the PCM samples of a WAV file in place, one buffer at a time.
 */
public final class WavGain {
    public static void apply(File file, double gain) throws IOException {
        // Limit the gain to the range 0..3.
        double safeGain = Math.max(0.0, Math.min(3.0, gain));
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            if (raf.length() < 44 || !tag(raf).equals("RIFF")) throw new IOException("Keine WAV-Datei");
            // Skips the 4-byte RIFF size field.
            raf.skipBytes(4);
            if (!tag(raf).equals("WAVE")) throw new IOException("Kein WAV-Audio");
            int format = -1, bits = -1;
            while (raf.getFilePointer() + 8 <= raf.length()) {
                String id = tag(raf);
                // Chunk sizes are unsigned little-endian 32-bit values, so the big-endian readInt
                // is byte-reversed.
                long size = Integer.toUnsignedLong(Integer.reverseBytes(raf.readInt()));
                long next = raf.getFilePointer() + size;
                // Rejects a chunk that claims more bytes than remain in the file.
                if (size > raf.length() - raf.getFilePointer()) throw new IOException("Ungültige WAV-Länge");
                if (id.equals("fmt ")) {
                    if (size < 16) throw new IOException("Ungültiges WAV-Format");
                    format = Short.toUnsignedInt(Short.reverseBytes(raf.readShort()));
                    // Skips channels, sample rate, byte rate and block align (2+4+4+2 bytes) to
                    // reach bits per sample.
                    raf.skipBytes(12);
                    bits = Short.toUnsignedInt(Short.reverseBytes(raf.readShort()));
                } else if (id.equals("data")) {
                    // A data chunk before "fmt " leaves format at -1 and is rejected; format 1
                    // means PCM.
                    if (format != 1 || (bits != 16 && bits != 8)) {
                        throw new IOException("This voice does not produce 8-bit or 16-bit PCM WAV audio");
                    }
                    byte[] buffer = new byte[8192];
                    while (size > 0) {
                        long at = raf.getFilePointer();
                        int n = (int) Math.min(buffer.length, size);
                        // Only the last piece can be odd, and that would split a 16-bit sample.
                        if (bits == 16 && (n & 1) != 0) throw new IOException("Ungültige PCM-Länge");
                        raf.readFully(buffer, 0, n);
                        for (int i = 0; i < n; i += bits / 8) {
                            if (bits == 16) {
                                // Bytes 0x00,0x40 give 16384; at gain 3 that is 49152, clamped to
                                // 32767.
                                short s = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
                                int v = (int) Math.max(Short.MIN_VALUE,
                                        Math.min(Short.MAX_VALUE, Math.round(s * safeGain)));
                                buffer[i] = (byte) v;
                                buffer[i + 1] = (byte) (v >> 8);
                            } else {
                                int unsigned = buffer[i] & 0xff;
                                // 8-bit samples are unsigned around 128: 200 at gain 2 gives
                                // 72*2+128 = 272, clamped to 255.
                                long scaled = Math.round((unsigned - 128) * safeGain) + 128;
                                buffer[i] = (byte) Math.max(0, Math.min(255, scaled));
                            }
                        }
                        // readFully moved the pointer past the piece, so the write must start
                        // where it began.
                        raf.seek(at);
                        raf.write(buffer, 0, n);
                        size -= n;
                    }
                    return;     // Only the first data chunk is scaled
                }
                // Chunks are padded to an even size.
                raf.seek(next + (size & 1));
            }
            throw new IOException("WAV ohne Audio-Daten");
        }
    }

    private static String tag(RandomAccessFile raf) throws IOException {
        byte[] b = new byte[4]; raf.readFully(b);
        return new String(b, StandardCharsets.US_ASCII);
    }
}
