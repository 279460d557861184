/*
 * Builds small RIFF/WAVE files byte by byte in a temporary directory, runs WavGain.apply on them
 * in place, and checks either the trailing sample bytes or the exact IOException message. The
 * helpers nest: pcm16 supplies sample bytes to data, data and fmt wrap their bodies with chunk,
 * and wav puts the chunks behind a RIFF header.
 */
package de.zalrovex.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WavGainTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** A chunk with the given id, size field and body, padded to an even length. */
    private static byte[] chunk(String id, int size, byte[] body) {
        // 8 header bytes, then the body, then one zero pad byte when the body length is odd, as
        // RIFF aligns chunks to even offsets; a 3-byte body gives 12 bytes.
        ByteBuffer b = ByteBuffer.allocate(8 + body.length + (body.length & 1)).order(ByteOrder.LITTLE_ENDIAN);
        // The size field is written as given and not derived from the body, so tests can declare
        // lengths that disagree with the bytes present.
        return b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(size).put(body).array();
    }

    private static byte[] fmt(int format, int bits) {
        // A 16-byte mono, 8000 Hz format body: for 16 bits the byte rate is 8000*16/8 = 16000 and
        // block align is 2; tag 1 means integer PCM, 3 means IEEE float.
        return chunk("fmt ", 16, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) format).putShort((short) 1).putInt(8000).putInt(8000 * bits / 8)
                .putShort((short) (bits / 8)).putShort((short) bits).array());
    }

    private static byte[] data(byte[] samples) {
        return chunk("data", samples.length, samples);
    }

    private static byte[] pcm16(int... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) b.putShort((short) s);
        return b.array();
    }

    private File wav(String wave, byte[]... chunks) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] c : chunks) body.write(c);
        // The RIFF size counts the 4-byte form type plus all chunks, not the 8-byte RIFF header
        // itself.
        ByteBuffer b = ByteBuffer.allocate(12 + body.size()).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(4 + body.size())
                .put(wave.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray());
        return Files.write(Files.createTempFile(dir, "t", ".wav"), b.array()).toFile();
    }

    private static byte[] samples(File file, int count) throws IOException {
        byte[] all = Files.readAllBytes(file.toPath());
        // Reading the last bytes works because the data chunk comes last and has an even length,
        // so no pad byte follows it.
        return Arrays.copyOfRange(all, all.length - count, all.length);
    }

    @Test
    void scales16BitSamplesAndClips() throws IOException {
        File file = wav("WAVE", fmt(1, 16), data(pcm16(1000, -1000, 20000, -20000)));
        WavGain.apply(file, 2.0);
        // 1000*2 = 2000, while 20000*2 = 40000 clips to 32767 and -40000 to -32768.
        assertArrayEquals(pcm16(2000, -2000, 32767, -32768), samples(file, 8));
    }

    @Test
    void scales8BitSamplesAroundCenterAndClips() throws IOException {
        File file = wav("WAVE", fmt(1, 8), data(new byte[]{(byte) 138, (byte) 118, (byte) 250, 5}));
        WavGain.apply(file, 2.0);
        // 8-bit samples are unsigned around 128: 138 becomes 128+10*2 = 148, 118 becomes 108, 250
        // would be 372 and clips to 255, and 5 would be -118 and clips to 0.
        assertArrayEquals(new byte[]{(byte) 148, (byte) 108, (byte) 255, 0}, samples(file, 4));
    }

    @Test
    void holdsGainToZeroThroughThree() throws IOException {
        File loud = wav("WAVE", fmt(1, 16), data(pcm16(1000)));
        // A gain of 5 is held to 3, so 1000 becomes 3000; -1 is held to 0 and gives silence.
        WavGain.apply(loud, 5.0);
        assertArrayEquals(pcm16(3000), samples(loud, 2));
        File quiet = wav("WAVE", fmt(1, 16), data(pcm16(1000)));
        WavGain.apply(quiet, -1.0);
        assertArrayEquals(pcm16(0), samples(quiet, 2));
    }

    @Test
    void skipsOddChunkWithItsPadByte() throws IOException {
        // The LIST chunk declares 3 bytes but occupies 4, so fmt is found only if the pad byte is
        // skipped too.
        File file = wav("WAVE", chunk("LIST", 3, new byte[]{1, 2, 3}), fmt(1, 16), data(pcm16(1000)));
        WavGain.apply(file, 2.0);
        assertArrayEquals(pcm16(2000), samples(file, 2));
    }

    @Test
    void rejectsBrokenFiles() throws IOException {
        byte[] silence = pcm16(0, 0, 0, 0, 0, 0, 0, 0);
        // 43 zero bytes are too short; 44 zero bytes reach the canonical header length but lack
        // the RIFF id.
        assertRejected("Keine WAV-Datei", Files.write(dir.resolve("short.wav"), new byte[43]).toFile());
        assertRejected("Keine WAV-Datei", Files.write(dir.resolve("riff.wav"), new byte[44]).toFile());
        assertRejected("Kein WAV-Audio", wav("AVI ", fmt(1, 16), data(silence)));
        // The data chunk declares 100 bytes but only 16 follow.
        assertRejected("Ungültige WAV-Länge", wav("WAVE", fmt(1, 16), chunk("data", 100, silence)));
        // A format body of 14 bytes is shorter than the 16 a PCM header needs.
        assertRejected("Ungültiges WAV-Format", wav("WAVE", chunk("fmt ", 14, new byte[14]), data(silence)));
        String notPcm = "This voice does not produce 8-bit or 16-bit PCM WAV audio";
        assertRejected(notPcm, wav("WAVE", fmt(3, 16), data(silence)));
        assertRejected(notPcm, wav("WAVE", fmt(1, 24), data(silence)));
        // The same message covers float format, 24 bits and a data chunk placed before fmt.
        assertRejected(notPcm, wav("WAVE", data(silence), fmt(1, 16)));
        // 15 data bytes are not a whole number of 2-byte samples.
        assertRejected("Ungültige PCM-Länge", wav("WAVE", fmt(1, 16), chunk("data", 15, new byte[15])));
        assertRejected("WAV ohne Audio-Daten", wav("WAVE", fmt(1, 16), chunk("LIST", 20, new byte[20])));
    }

    private static void assertRejected(String message, File file) {
        // Gain 1.0 is used, so only the file's structure decides the outcome; both the exception
        // type and its exact message are checked.
        assertEquals(message, assertThrows(IOException.class, () -> WavGain.apply(file, 1.0)).getMessage());
    }
}
