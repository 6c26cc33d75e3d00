package com.velvivex.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Compresses videos before upload: the video track is decoded and encoded again as H.264 at a
 * lower bit rate (decoder output goes straight to the encoder's input surface), the audio track is
 * copied as it is, both into an MP4 file.
 */
public class MediaController {
    private static final String TAG = "MediaController";

    private static final String OUTPUT_VIDEO_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * 1,500,000 bit/s of video, about 11.25 MB per minute.
     */
    private static final int OUTPUT_VIDEO_BIT_RATE = 1500 * 1000;
    private static final int OUTPUT_VIDEO_FRAME_RATE = 30;
    /**
     * A key frame every 2 seconds, so every 60 frames at 30 fps.
     */
    private static final int OUTPUT_VIDEO_IFRAME_INTERVAL = 2;
    /**
     * 10,000 µs, so each dequeue waits at most 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * volatile, so the double-checked lock publishes a fully built instance.
     */
    private static volatile MediaController sInstance;

    public static MediaController getInstance() {
        if (sInstance == null) {
            synchronized (MediaController.class) {
                if (sInstance == null) {
                    sInstance = new MediaController();
                }
            }
        }
        return sInstance;
    }

    /**
     * Writes the compressed copy of sourceUri to destPath. Runs for the whole length of the video,
     * so call it off the main thread. False, with no file left behind, when any step fails.
     */
    public boolean convertVideo(Context context, Uri sourceUri, String destPath) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        Surface inputSurface = null;
        boolean muxerStarted = false;
        boolean success = false;
        try {
            extractor.setDataSource(context, sourceUri, null);
            int videoTrack = -1;
            int audioTrack = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                // Only the first video track and the first audio track are kept; other tracks are
                // left out of the file.
                if (videoTrack < 0 && mime.startsWith("video/")) {
                    videoTrack = i;
                } else if (audioTrack < 0 && mime.startsWith("audio/")) {
                    audioTrack = i;
                }
            }
            if (videoTrack < 0) {
                Log.e(TAG, "no video track in " + sourceUri);
                return false;
            }

            MediaFormat inputFormat = extractor.getTrackFormat(videoTrack);
            // Encoders want even sizes.
            int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH) & ~1;
            // Clearing the lowest bit rounds down: 1081 becomes 1080, and 1080 stays.
            int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT) & ~1;

            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Frames are encoded as stored. The rotation survives only as the container's
            // orientation hint, which must be set before the muxer starts.
            muxer.setOrientationHint(getRotation(context, sourceUri));
            int muxerAudioTrack = -1;
            if (audioTrack >= 0) {
                // Every track must be added before muxer.start, which waits for the encoder's
                // format, so audio is added now.
                muxerAudioTrack = muxer.addTrack(extractor.getTrackFormat(audioTrack));
            }

            MediaFormat outputFormat = MediaFormat.createVideoFormat(OUTPUT_VIDEO_MIME_TYPE, width, height);
            // Surface input: the encoder takes frames from inputSurface, not from queued buffers.
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, OUTPUT_VIDEO_BIT_RATE);
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, OUTPUT_VIDEO_FRAME_RATE);
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, OUTPUT_VIDEO_IFRAME_INTERVAL);
            encoder = MediaCodec.createEncoderByType(OUTPUT_VIDEO_MIME_TYPE);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be created after configure and before start.
            inputSurface = encoder.createInputSurface();
            encoder.start();

            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            // The decoder renders onto the encoder's surface, so the encoder has to exist first.
            decoder.configure(inputFormat, inputSurface, null, 0);
            decoder.start();

            // Only the video track is selected, so readSampleData returns its samples alone while
            // decoding.
            extractor.selectTrack(videoTrack);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decoderDone = false;
            boolean encoderDone = false;
            int muxerVideoTrack = -1;
            while (!encoderDone) {
                // Feed the decoder.
                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(inIndex);
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means no samples are left, so an empty end-of-stream
                        // buffer is queued.
                        if (size < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                // Decoded frames are rendered onto the encoder's surface.
                if (!decoderDone) {
                    int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (outIndex >= 0) {
                        // Empty buffers, such as one carrying only the end flag, are released
                        // without rendering.
                        boolean render = info.size > 0;
                        decoder.releaseOutputBuffer(outIndex, render);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            encoder.signalEndOfInputStream();
                            decoderDone = true;
                        }
                    }
                }

                // Encoded frames go to the muxer, which starts once the encoder's format is known.
                int encIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The format arrives before the first encoded frame. Adding the video track and
                // starting the muxer here keeps addTrack before start.
                if (encIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    muxerVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (encIndex >= 0) {
                    ByteBuffer encoded = encoder.getOutputBuffer(encIndex);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec config data is already in the output format given to addTrack, so
                        // it is not written as a sample.
                        info.size = 0;
                    }
                    // Samples seen before the muxer has started are dropped.
                    if (info.size > 0 && muxerStarted && encoded != null) {
                        encoded.position(info.offset);
                        encoded.limit(info.offset + info.size);
                        muxer.writeSampleData(muxerVideoTrack, encoded, info);
                    }
                    encoder.releaseOutputBuffer(encIndex, false);
                    // The loop ends only on the encoder's end-of-stream flag.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encoderDone = true;
                    }
                }
            }

            if (muxerAudioTrack >= 0 && muxerStarted) {
                // Audio is copied whole after the video, reading the same extractor from the
                // start.
                copyTrack(extractor, audioTrack, videoTrack, muxer, muxerAudioTrack);
            }
            // Without a started muxer no video was written, so the result counts as failed.
            success = muxerStarted;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "convertVideo " + sourceUri, e);
            success = false;
        } finally {
            // Each stop failure is only logged, so release still runs for every codec, the
            // surface, the muxer and the extractor.
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (RuntimeException e) {
                    Log.w(TAG, "decoder.stop", e);
                }
                decoder.release();
            }
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (RuntimeException e) {
                    Log.w(TAG, "encoder.stop", e);
                }
                encoder.release();
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
            if (muxer != null) {
                try {
                    // stop is called only on a started muxer.
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "muxer.stop", e);
                    // A failed stop leaves the file unfinished, so it counts as a failure and is
                    // deleted.
                    success = false;
                }
                muxer.release();
            }
            extractor.release();
            if (!success) {
                // Removes partial output on every failure, including the early return when there
                // is no video track.
                new File(destPath).delete();
            }
        }
        return success;
    }

    private static void copyTrack(MediaExtractor extractor, int track, int unselectTrack, MediaMuxer muxer,
                                  int muxerTrack) {
        // The video track is unselected so that readSampleData returns audio samples only.
        extractor.unselectTrack(unselectTrack);
        extractor.selectTrack(track);
        // Decoding moved the extractor to the end, so it is rewound before the audio is read.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        MediaFormat format = extractor.getTrackFormat(track);
        int maxSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024;
        ByteBuffer buffer = ByteBuffer.allocate(maxSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }
            info.set(0, size, extractor.getSampleTime(),
                    (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(muxerTrack, buffer, info);
            extractor.advance();
        }
    }

    private static int getRotation(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A missing or empty rotation gives 0. An unreadable one throws NumberFormatException,
            // which is caught below and also gives 0.
            return TextUtils.isEmpty(rotation) ? 0 : Integer.parseInt(rotation);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Failures while releasing are logged, so the rotation already found is still
                // returned.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "retriever.release", e);
            }
        }
    }
}
