/*
 * Encodes RGBA video frames and float PCM audio blocks with MediaCodec and writes both streams
 * into one MPEG-4 file through a MediaMuxer. The constructor picks and starts an H.264 encoder. It
 * tries each AVC encoder with planar input first, then with flexible input. It starts an AAC
 * encoder only when a positive sample rate and channel count are given. Each append call converts
 * its input, queues it to its encoder, then drains ready output into the muxer without waiting.
 * The append paths share the muxer and its start flags: the muxer starts once both tracks are
 * ready, and earlier samples are dropped; release stops the encoders before the muxer.
 */
package com.elbeza.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoEncoder {
    private static final String VIDEO_MIME_TYPE = "video/avc"; // H.264 Advanced Video
    private static final int VIDEO_IFRAME_INTERVAL = 5;

    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm"; // AAC Advanced Audio Coding
    private static final int AUDIO_BIT_RATE = 128000;
    private static final int AUDIO_MAX_SAMPLE_SIZE = 8192;
    /**
     * Bits per pixel per frame: the video bit rate is width*height*frameRate times this, so
     * 1280x720 at 30 fps gives 2,764,800 bits per second.
     */
    private static final double VIDEO_BIT_RATE_COEFFICIENT = 0.1;

    private MediaCodec videoEncoder;
    private MediaCodec.BufferInfo videoBufferInfo;
    /**
     * Timestamp given to the next queued video frame; it starts at 0 and grows by each
     * appendVideoFrame argument times 1000.
     */
    private long videoPresentationTimeUs = 0;
    private MediaCodec audioEncoder;
    private MediaCodec.BufferInfo audioBufferInfo;
    private MediaMuxer muxer;
    /**
     * Set once muxer.start() runs; writeSampleData and muxer.stop are only called after it.
     */
    private boolean muxerStarted = false;
    /**
     * Track-ready flags that both append methods check before starting the muxer; addAudioTrack is
     * also set at setup when audio is disabled, so the video track alone can start it.
     */
    private boolean addVideoTrack = false;
    private boolean addAudioTrack = false;
    /**
     * Stays -1 until the first non-empty encoder output registers the track with the muxer.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private final int width;
    private final int height;
    /**
     * Selects the RGBA conversion in appendVideoFrame: true for the planar encoder, false for the
     * flexible one.
     */
    private boolean useYV12 = false;

    public VideoEncoder(int frameRate, int width, int height, int sampleRate, int channelCount, String outFile) {
        // Odd sizes are refused up front because the 4:2:0 converters take one chroma sample per
        // 2x2 block.
        if (width % 2 != 0 || height % 2 != 0) {
            throw new IllegalArgumentException("Width and height must be even number");
        }
        this.width = width;
        this.height = height;
        int videoBitRate = (int) (width * height * frameRate * VIDEO_BIT_RATE_COEFFICIENT);
        // An IOException from any step is only printed, leaving the later members null; the append
        // methods then return at once, and release skips the null members.
        try {
            createVideoEncoder(videoBitRate, frameRate);
            createAudioEncoder(sampleRate, channelCount);
            this.muxer = new MediaMuxer(outFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Scales each float by Short.MAX_VALUE to a signed 16-bit sample written low byte first, so
     * the output is twice the input length; 0.5 becomes 16383, stored as 0xFF then 0x3F.
     */
    private byte[] convertFloatArrayToPCM16ByteArray(float[] floatArray) {
        final int floatArrayLength = floatArray.length;
        final int byteArrayLength = floatArrayLength * 2;
        final byte[] pcm16ByteArray = new byte[byteArrayLength];
        for (int i = 0; i < floatArrayLength; i++) {
            final short s = (short) (floatArray[i] * Short.MAX_VALUE);
            pcm16ByteArray[i * 2] = (byte) (s & 0x0ff);
            pcm16ByteArray[i * 2 + 1] = (byte) ((s >> 8) & 0x0ff);
        }
        return pcm16ByteArray;
    }

    /**
     * Sets up and starts an AAC-LC encoder at 128 kbit/s, with input buffers requested at 8192
     * bytes. A non-positive rate or channel count leaves audioEncoder null and marks the audio
     * track ready, so the muxer can start on video alone.
     */
    private void createAudioEncoder(int sampleRate, int channelCount) throws IOException {
        if (sampleRate <= 0 || channelCount <= 0) {
            this.addAudioTrack = true;
            return;
        }
        final MediaFormat mediaFormat = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, sampleRate, channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_MAX_SAMPLE_SIZE);
        this.audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
        this.audioEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        this.audioEncoder.start();
        this.audioBufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Returns a configured but not yet started codec, or null if the info is null or creation or
     * configuration throws, so the caller can try the next one; a codec that fails to configure is
     * released.
     */
    private MediaCodec createCodec(int bitrate, int framerate, MediaCodecInfo codecInfo, boolean nv12) {
        if (codecInfo == null) {
            return null;
        }
        MediaCodec mediaCodec = null;
        try {
            // Creating by name targets exactly this encoder, so the caller can walk the list one
            // codec at a time.
            mediaCodec = MediaCodec.createByCodecName(codecInfo.getName());
            final MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
            // nv12 true requests the flexible YUV 4:2:0 input format; false requests the planar
            // one.
            if (nv12) {
                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            } else {
                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            }
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VIDEO_IFRAME_INTERVAL);
            mediaCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return mediaCodec;
        } catch (Exception exception) {
            exception.printStackTrace();
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            return null;
        }
    }

    /**
     * Keeps the first encoder, in list order, that configures with planar input; failing that, the
     * first that configures with flexible input. It throws if the list is empty or no encoder
     * configures, and only the chosen codec is started.
     */
    private void createVideoEncoder(int bitrate, int framerate) throws IOException {
        final List<MediaCodecInfo> codecInfos = getCodecList();
        if (codecInfos.isEmpty()) {
            throw new IOException("No codec found for " + VIDEO_MIME_TYPE);
        }
        boolean nv12Encoder = false;
        // Prefer a planar encoder; fall back to a flexible one fed with NV12 data
        for (MediaCodecInfo codecInfo : codecInfos) {
            MediaCodec codec = createCodec(bitrate, framerate, codecInfo, false);
            if (codec != null) {
                videoEncoder = codec;
                break;
            }
        }
        // Reached only when no encoder accepted planar input.
        if (videoEncoder == null) {
            for (MediaCodecInfo codecInfo : codecInfos) {
                MediaCodec codec = createCodec(bitrate, framerate, codecInfo, true);
                if (codec != null) {
                    videoEncoder = codec;
                    nv12Encoder = true;
                    break;
                }
            }
        }
        if (videoEncoder == null) {
            throw new IOException("Failed to configure video encoder");
        }
        // The planar encoder is fed rgbaToYV12 output (U plane before V, as COLOR_FormatYUV420Planar
        // takes it); the flexible one gets rgbaToNV12 output.
        useYV12 = !nv12Encoder;
        videoEncoder.start();
        videoBufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Collects every encoder in the regular codec list whose supported types include video/avc,
     * compared ignoring case; decoders are skipped.
     */
    private List<MediaCodecInfo> getCodecList() {
        List<MediaCodecInfo> codecList = new ArrayList<>();
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo mediaCodecInfo : mediaCodecList.getCodecInfos()) {
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }
            String[] types = mediaCodecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(VIDEO_MIME_TYPE)) {
                    codecList.add(mediaCodecInfo);
                }
            }
        }
        return codecList;
    }

    /**
     * Converts one block of float samples to 16-bit PCM and queues it with the caller's timestamp.
     * It then drains any ready AAC output into the muxer.
     */
    public void appendAudioFrame(float[] floatArray, long presentationTimeUs) {
        if (audioEncoder == null || muxer == null) {
            return;
        }
        final byte[] inputBuffer = convertFloatArrayToPCM16ByteArray(floatArray);
        // A timeout of -1 blocks until the encoder frees an input buffer.
        final int inputBufferIndex = audioEncoder.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            final ByteBuffer codecInputBuffer = audioEncoder.getInputBuffer(inputBufferIndex);
            if (codecInputBuffer == null) {
                return;
            }
            codecInputBuffer.clear();
            // The converted block must fit the codec buffer; the requested KEY_MAX_INPUT_SIZE of
            // 8192 bytes holds 4096 float samples.
            codecInputBuffer.put(inputBuffer);
            audioEncoder.queueInputBuffer(inputBufferIndex, 0, inputBuffer.length,
                    presentationTimeUs, 0);
        }
        // Timeout 0 collects only output that is already ready, without waiting.
        int outputBufferIndex = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 0);
        while (outputBufferIndex >= 0) {
            final ByteBuffer outputBuffer = audioEncoder.getOutputBuffer(outputBufferIndex);
            if (outputBuffer == null) {
                return;
            }
            // Codec-config data is dropped by zeroing its size; the muxer takes that data from the
            // output format passed to addTrack.
            if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                audioBufferInfo.size = 0;
            }
            if (audioBufferInfo.size != 0) {
                // The track is added on the first non-empty sample, once getOutputFormat describes
                // the real stream.
                if (audioTrackIndex == -1) {
                    audioTrackIndex = muxer.addTrack(audioEncoder.getOutputFormat());
                    addAudioTrack = true;
                }
                // The muxer starts only after both tracks are ready; until then samples are
                // released without being written.
                if (!muxerStarted && addVideoTrack && addAudioTrack) {
                    muxer.start();
                    muxerStarted = true;
                }
                if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    audioBufferInfo.set(audioBufferInfo.offset, audioBufferInfo.size,
                            audioBufferInfo.presentationTimeUs, audioBufferInfo.flags);
                }
                // Limits the buffer to the valid bytes that the BufferInfo describes before
                // handing it to the muxer.
                outputBuffer.position(audioBufferInfo.offset);
                outputBuffer.limit(audioBufferInfo.offset + audioBufferInfo.size);
                if (muxerStarted) {
                    muxer.writeSampleData(audioTrackIndex, outputBuffer, audioBufferInfo);
                }
            }
            audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = audioEncoder.dequeueOutputBuffer(audioBufferInfo, 0);
        }
    }

    /**
     * Converts one RGBA frame to the layout the chosen encoder takes and queues it. It then drains
     * ready H.264 output into the muxer the same way appendAudioFrame does.
     */
    public void appendVideoFrame(byte[] rgbaArray, long presentationTimeUs) {
        if (videoEncoder == null || muxer == null) {
            return;
        }
        byte[] convert = null;
        if (useYV12) {
            convert = rgbaToYV12(rgbaArray, width, height);
        } else {
            convert = rgbaToNV12(rgbaArray, width, height);
        }
        // Blocks until the encoder frees an input buffer.
        final int inputBufferIndex = videoEncoder.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            final ByteBuffer inputBuffer = videoEncoder.getInputBuffer(inputBufferIndex);
            if (inputBuffer == null) {
                return;
            }
            inputBuffer.clear();
            inputBuffer.put(convert);
            // The frame is stamped with the running total rather than the argument, so the first
            // frame always gets 0.
            videoEncoder.queueInputBuffer(inputBufferIndex, 0, convert.length,
                    videoPresentationTimeUs, 0);
        }
        // The argument is added times 1000; passing 33 for every frame spaces frames 33000
        // microseconds apart.
        videoPresentationTimeUs += presentationTimeUs * 1000;
        int outputBufferIndex = videoEncoder.dequeueOutputBuffer(videoBufferInfo, 0);
        while (outputBufferIndex >= 0) {
            final ByteBuffer outputBuffer = videoEncoder.getOutputBuffer(outputBufferIndex);
            if (outputBuffer == null) {
                return;
            }
            // As in the audio path, config data is skipped here and reaches the muxer through the
            // output format.
            if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                videoBufferInfo.size = 0;
            }
            if (videoBufferInfo.size != 0) {
                if (videoTrackIndex == -1) {
                    videoTrackIndex = muxer.addTrack(videoEncoder.getOutputFormat());
                    addVideoTrack = true;
                }
                if (!muxerStarted && addVideoTrack && addAudioTrack) {
                    muxer.start();
                    muxerStarted = true;
                }
                outputBuffer.position(videoBufferInfo.offset);
                outputBuffer.limit(videoBufferInfo.offset + videoBufferInfo.size);
                if (muxerStarted) {
                    muxer.writeSampleData(videoTrackIndex, outputBuffer, videoBufferInfo);
                }
            }
            videoEncoder.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = videoEncoder.dequeueOutputBuffer(videoBufferInfo, 0);
        }
    }

    /**
     * Stops and releases the encoders, then the muxer. An IllegalStateException at any step is
     * printed, and the steps after it are skipped.
     */
    public void release() {
        try {
            if (videoEncoder != null) {
                videoEncoder.stop();
                videoEncoder.release();
            }
            if (audioEncoder != null) {
                audioEncoder.stop();
                audioEncoder.release();
            }
            // The muxer is stopped only if it was started, and released either way; both encoders
            // are stopped before it.
            if (muxerStarted) {
                muxer.stop();
            }
            if (muxer != null) {
                muxer.release();
            }
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        }
        Log.d("VideoCapture", "release");
    }

    /**
     * Converts a w*h RGBA image of at least w*h*4 bytes to NV12: a w*h Y plane, then w*h/2 bytes
     * of interleaved U,V pairs. Byte 3 of each pixel is ignored. Rows are read last to first, so
     * the image is flipped vertically. For 4x2, Y fills bytes 0-7 and U,V,U,V fill bytes 8-11.
     */
    public byte[] rgbaToNV12(byte[] src, int w, int h)
    {
        int uvIndex = w * h;
        int requieredSize = uvIndex + uvIndex/2;

        byte[] nv12 = new byte[requieredSize];

        // Fixed-point BT.601 weights scaled by 256. White (255,255,255) gives
        // Y=((220*255+128)>>8)+16=235 and U=V=128; black gives Y=16.
        int Yh = 66;
        int Ym = 129;
        int Yl = 25;
        int Uh = -38;
        int Um = -74;
        int Ul = 112;
        int Vh = 112;
        int Vm = -94;
        int Vl = -18;

        int yIndex = 0;

        for(int j = h - 1; j >= 0; j--) {
            for (int i = 0; i < w; i++) {

                // Each pixel is read as R, G, B, A, as in rgbaToYV12.
                int rIndex = (j * w + i) * 4;
                int gIndex = rIndex + 1;
                int bIndex = rIndex + 2;

                int r = src[rIndex] & 0xff;
                int g = src[gIndex] & 0xff;
                int b = src[bIndex] & 0xff;

                int Y = ((Yh * r + Ym * g + Yl * b + 128) >> 8) + 16;
                int U = ((Uh * r + Um * g + Ul * b + 128) >> 8) + 128;
                int V = ((Vh * r + Vm * g + Vl * b + 128) >> 8) + 128;

                nv12[yIndex++] = (byte) Y;

                // Chroma comes from the single pixel at even i and even j, with no averaging. With
                // an even h, the first row read (j=h-1) adds no chroma, and w*h/4 pairs are
                // written in all.
                if ((i & 0x1) == 0 && (j & 0x1) == 0) {
                    nv12[uvIndex++] = (byte) U;
                    nv12[uvIndex++] = (byte) V;
                }
            }
        }

        return nv12;
    }

    /**
     * Output is the Y plane, then a w*h/4 U plane, then a w*h/4 V plane, the order that
     * COLOR_FormatYUV420Planar takes; for 4x2, Y fills 0-7, U fills 8-9 and V fills 10-11. Rows are
     * read bottom-up, as in rgbaToNV12.
     */
    public byte[] rgbaToYV12(byte[] src, int w, int h)
    {
        int uvIndex = w * h;
        // Start of the V plane, w*h/4 bytes after the U plane begins; for 4x2 that is 8+2=10.
        int vIndex = uvIndex + uvIndex/4;
        int requieredSize = uvIndex + uvIndex/2;

        byte[] yv12 = new byte[requieredSize];

        // Same fixed-point weights as rgbaToNV12, giving the same Y, U and V per pixel.
        int Yh = 66;
        int Ym = 129;
        int Yl = 25;
        int Uh = -38;
        int Um = -74;
        int Ul = 112;
        int Vh = 112;
        int Vm = -94;
        int Vl = -18;

        int yIndex = 0;

        for(int j = h - 1; j >= 0; j--) {
            for (int i = 0; i < w; i++) {

                // Byte 0 of each pixel is red, as in rgbaToNV12.
                int rIndex = (j * w + i) * 4;
                int gIndex = rIndex + 1;
                int bIndex = rIndex + 2;

                int r = src[rIndex] & 0xff;
                int g = src[gIndex] & 0xff;
                int b = src[bIndex] & 0xff;

                int Y = ((Yh * r + Ym * g + Yl * b + 128) >> 8) + 16;
                int U = ((Uh * r + Um * g + Ul * b + 128) >> 8) + 128;
                int V = ((Vh * r + Vm * g + Vl * b + 128) >> 8) + 128;

                yv12[yIndex++] = (byte) Y;

                // Same even-row, even-column sampling as rgbaToNV12, which fills each of the two
                // chroma planes with exactly w*h/4 values.
                if (j % 2 == 0 && i % 2 == 0) {
                    // uvIndex walks the U plane and vIndex the V plane.
                    yv12[uvIndex++] = (byte) U;
                    yv12[vIndex++] = (byte) V;
                }
            }
        }

        return yv12;
    }

}
