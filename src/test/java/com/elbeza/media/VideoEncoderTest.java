/*
 * Robolectric tests for the video encoder, run against a faked device. Its codecs are registered
 * through the shadow codec list, and its encoders copy each input buffer unchanged to the output.
 * Because the output is a plain copy, the tests can find the converted frames and the 16-bit audio
 * samples inside the written file byte for byte. They also check the RGBA to NV12 and YV12
 * conversions on a small image, that odd sizes are refused, and that nothing is written when no
 * encoder is registered.
 */
package com.elbeza.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Plays the device: an H.264 and an AAC encoder whose output sample is their input, whole. */
    public static void playDevice(int width, int height) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        // Only the planar YUV 4:2:0 colour format is offered, which is why the recorded frames
        // match the output of rgbaToYV12.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar}).build()).build());
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        // Each input and output buffer holds one full 4:2:0 frame of width * height * 3 / 2 bytes,
        // which is 384 for 16x16.
        ShadowMediaCodec.addEncoder("device.avc.encoder", new ShadowMediaCodec.CodecConfig(width * height * 3 / 2, width * height * 3 / 2, copy));
        // The audio encoder is registered under its MIME type instead of a codec name, with
        // 8192-byte buffers.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, copy));
    }

    /**
     * Fills an RGBA buffer with one colour; alpha is always 255.
     */
    public static byte[] solid(int width, int height, int r, int g, int b) {
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < rgba.length; i += 4) {
            rgba[i] = (byte) r;
            rgba[i + 1] = (byte) g;
            rgba[i + 2] = (byte) b;
            rgba[i + 3] = (byte) 255;
        }
        return rgba;
    }

    /**
     * A plain search for the first offset where needle occurs whole in haystack, returning -1 if
     * there is none; at the first mismatch the labeled continue moves on to the next start.
     */
    private static int indexOf(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    @Test
    public void recordsVideoAndAudioIntoTheFile() throws Exception {
        playDevice(16, 16);
        File out = folder.newFile("clip.mp4");
        // Width and height are 16, and the audio arguments 44100 and 1 turn the audio track on;
        // the next test passes 0, 0 to leave it off.
        VideoEncoder encoder = new VideoEncoder(30, 16, 16, 44100, 1, out.getPath());
        byte[] red = solid(16, 16, 255, 0, 0);
        float[] pcm = {1.0f, -0.5f, 0f, 0.25f};
        for (int i = 0; i < 5; i++) {
            encoder.appendVideoFrame(red, 33);
            encoder.appendAudioFrame(pcm, i * 1000L);
        }
        // The file is read only after release, so every appended frame must have been written by
        // then.
        encoder.release();

        byte[] written = Files.readAllBytes(out.toPath());
        byte[] yuv = encoder.rgbaToYV12(red, 16, 16);
        // These are the four pcm samples as 16-bit little-endian values: 1.0 becomes FF 7F, -0.5
        // becomes 01 C0, 0 stays 00 00, and 0.25 becomes FF 1F.
        byte[] pcm16 = {(byte) 0xFF, 0x7F, 0x01, (byte) 0xC0, 0, 0, (byte) 0xFF, 0x1F};
        // Red has a luma of 82. The luma plane of a 16x16 frame is 256 bytes, so yuv[256] is the
        // first chroma byte.
        assertEquals(82, yuv[0] & 0xff);
        assertEquals(90, yuv[256] & 0xff); // the planar encoder takes U (90 for red) before V
        assertTrue(indexOf(written, yuv) >= 0);
        assertTrue(indexOf(written, pcm16) >= 0);
    }

    @Test
    public void recordsVideoAloneWithoutAudio() throws Exception {
        playDevice(16, 16);
        File out = folder.newFile("video.mp4");
        VideoEncoder encoder = new VideoEncoder(30, 16, 16, 0, 0, out.getPath());
        byte[] blue = solid(16, 16, 0, 0, 255);
        for (int i = 0; i < 4; i++) {
            encoder.appendVideoFrame(blue, 33);
        }
        encoder.release();

        byte[] written = Files.readAllBytes(out.toPath());
        byte[] yuv = encoder.rgbaToYV12(blue, 16, 16);
        assertTrue(written.length > 0);
        // With audio off, the assertions require the file to contain nothing but whole converted
        // frames, one after another.
        assertEquals(0, written.length % yuv.length);
        for (int i = 0; i < written.length; i += yuv.length) {
            assertArrayEquals(yuv, java.util.Arrays.copyOfRange(written, i, i + yuv.length));
        }
    }

    @Test
    public void convertsRgbaToNv12AndYv12() {
        // 4x2: top row red, red, green, green; bottom row blue. Rows come out bottom-up; chroma is
        // taken from the top-left pixel of each 2x2 block.
        byte[] rgba = new byte[4 * 2 * 4];
        int[][] colours = {{255, 0, 0}, {255, 0, 0}, {0, 255, 0}, {0, 255, 0}, {0, 0, 255}, {0, 0, 255}, {0, 0, 255}, {0, 0, 255}};
        for (int p = 0; p < 8; p++) {
            for (int c = 0; c < 3; c++) rgba[p * 4 + c] = (byte) colours[p][c];
        }
        // Only the conversion methods are called here; no frame is appended.
        VideoEncoder encoder = new VideoEncoder(30, 16, 16, 0, 0, new File(folder.getRoot(), "unused.mp4").getPath());
        // The output is 8 luma bytes, bottom row first (41 for blue, then 82 for red and 144 for
        // green), followed by 4 chroma bytes for the two 2x2 blocks. NV12 interleaves each block's
        // pair (90,240 from red, then 54,34 from green), while YV12 lists the first plane's two
        // values and then the second plane's.
        assertArrayEquals(new int[]{41, 41, 41, 41, 82, 82, 144, 144, 90, 240, 54, 34}, unsigned(encoder.rgbaToNV12(rgba, 4, 2)));
        assertArrayEquals(new int[]{41, 41, 41, 41, 82, 82, 144, 144, 90, 54, 240, 34}, unsigned(encoder.rgbaToYV12(rgba, 4, 2)));
    }

    private static int[] unsigned(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) values[i] = bytes[i] & 0xff;
        return values;
    }

    @Test
    public void refusesOddSizesAndDoesNothingWithoutAnEncoder() throws Exception {
        try {
            new VideoEncoder(30, 15, 16, 0, 0, new File(folder.getRoot(), "odd.mp4").getPath());
            throw new AssertionError("an odd width was taken");
        } catch (IllegalArgumentException expected) {
            assertEquals("Width and height must be even number", expected.getMessage());
        }

        File out = new File(folder.getRoot(), "none.mp4");
        // No device codecs are added in this test, so no encoder is found; appending and release
        // then do nothing, and the file is never created.
        VideoEncoder encoder = new VideoEncoder(30, 16, 16, 44100, 1, out.getPath());
        encoder.appendVideoFrame(solid(16, 16, 255, 0, 0), 33);
        encoder.appendAudioFrame(new float[]{0.5f}, 0);
        encoder.release();
        assertFalse(out.exists());
    }
}
