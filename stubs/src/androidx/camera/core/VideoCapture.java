// Stand-in for CameraX's legacy androidx.camera.core.VideoCapture (absent from every served CameraX):
// device stand-in. A UseCase that binds with the others through ProcessCameraProvider; the camera's
// frames and the encoder are the device's part, so stopRecording writes the output file with an MP4
// header only and reports onVideoSaved (onError when not bound, already recording or the file cannot
// be written). Callbacks run on the given executor.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.net.Uri;

import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ImageOutputConfig;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamUseCase;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.impl.UseCaseConfigFactory.CaptureType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executor;

public final class VideoCapture extends UseCase {
    public static final int ERROR_RECORDING_IN_PROGRESS = 3;
    public static final int ERROR_FILE_IO = 4;
    public static final int ERROR_INVALID_CAMERA = 5;

    static final Config.Option<Integer> OPTION_VIDEO_FRAME_RATE =
            Config.Option.create("camerax.core.videoCapture.videoFrameRate", int.class);
    static final Config.Option<Integer> OPTION_BIT_RATE =
            Config.Option.create("camerax.core.videoCapture.bitRate", int.class);
    private static final byte[] MP4_HEADER = {0, 0, 0, 0x14, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};

    private File recordingFile;
    private Executor recordingExecutor;
    private OnVideoSavedCallback recordingCallback;

    VideoCapture(VideoCaptureConfig config) {
        super(config);
    }

    public void startRecording(OutputFileOptions outputFileOptions, Executor executor, OnVideoSavedCallback callback) {
        if (getCamera() == null) {
            executor.execute(() -> callback.onError(ERROR_INVALID_CAMERA, "Not bound to a Camera", null));
        } else if (recordingFile != null) {
            executor.execute(() -> callback.onError(ERROR_RECORDING_IN_PROGRESS, "It is still in video recording!", null));
        } else {
            recordingFile = outputFileOptions.file;
            recordingExecutor = executor;
            recordingCallback = callback;
        }
    }

    public void stopRecording() {
        File file = recordingFile;
        OnVideoSavedCallback callback = recordingCallback;
        if (file == null) {
            return;
        }
        recordingFile = null;
        recordingExecutor.execute(() -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(MP4_HEADER);
            } catch (IOException e) {
                callback.onError(ERROR_FILE_IO, "Failed to write " + file, e);
                return;
            }
            callback.onVideoSaved(new OutputFileResults(Uri.fromFile(file)));
        });
    }

    @Override
    public UseCaseConfig<?> getDefaultConfig(boolean applyDefaultConfig, UseCaseConfigFactory factory) {
        Config config = factory.getConfig(CaptureType.VIDEO_CAPTURE, ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
        if (applyDefaultConfig) {
            // With applyDefaultConfig this merges only the input format, capture type, target
            // class and target name. CameraX's VideoCapture defaults also set frame rate, bit
            // rate, audio settings and a maximum resolution, and this stub leaves all of those
            // unset.
            config = Config.mergeConfigs(config, new Builder().getUseCaseConfig());
        }
        return config == null ? null : getUseCaseConfigBuilder(config).getUseCaseConfig();
    }

    @Override
    public UseCaseConfig.Builder<?, ?, ?> getUseCaseConfigBuilder(Config config) {
        return new Builder(MutableOptionsBundle.from(config));
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
    }

    /**
     * Output options here are built only from a File. CameraX's legacy OutputFileOptions can also
     * be built from a FileDescriptor, or from a ContentResolver with a MediaStore Uri and
     * ContentValues.
     */
    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    static final class VideoCaptureConfig implements UseCaseConfig<VideoCapture>, ImageOutputConfig {
        private final OptionsBundle config;

        VideoCaptureConfig(OptionsBundle config) {
            this.config = config;
        }

        @Override
        public Config getConfig() {
            return config;
        }
    }

    public static final class Builder implements UseCaseConfig.Builder<VideoCapture, VideoCaptureConfig, Builder> {
        private final MutableOptionsBundle config;

        public Builder() {
            this(MutableOptionsBundle.create());
        }

        Builder(MutableOptionsBundle config) {
            this.config = config;
            if (!config.containsOption(UseCaseConfig.OPTION_INPUT_FORMAT)) {
                config.insertOption(UseCaseConfig.OPTION_INPUT_FORMAT, ImageFormat.PRIVATE);
            }
            setCaptureType(CaptureType.VIDEO_CAPTURE);
            setTargetClass(VideoCapture.class);
        }

        public Builder setTargetRotation(int rotation) {
            config.insertOption(ImageOutputConfig.OPTION_TARGET_ROTATION, rotation);
            config.insertOption(ImageOutputConfig.OPTION_APP_TARGET_ROTATION, rotation);
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            config.insertOption(ImageOutputConfig.OPTION_TARGET_ASPECT_RATIO, aspectRatio);
            return this;
        }

        /**
         * The frame rate is stored in the config, but nothing in this stub reads it back.
         * CameraX's VideoCapture uses it to configure its video encoder.
         */
        public Builder setVideoFrameRate(int videoFrameRate) {
            config.insertOption(OPTION_VIDEO_FRAME_RATE, videoFrameRate);
            return this;
        }

        /**
         * The bit rate is only stored here and never read. CameraX's VideoCapture passes it to its
         * video encoder's format.
         */
        public Builder setBitRate(int bitRate) {
            config.insertOption(OPTION_BIT_RATE, bitRate);
            return this;
        }

        @Override
        public VideoCapture build() {
            VideoCaptureConfig useCaseConfig = getUseCaseConfig();
            ImageOutputConfig.validateConfig(useCaseConfig);
            return new VideoCapture(useCaseConfig);
        }

        @Override
        public MutableConfig getMutableConfig() {
            return config;
        }

        @Override
        public VideoCaptureConfig getUseCaseConfig() {
            return new VideoCaptureConfig(OptionsBundle.from(config));
        }

        @Override
        public Builder setTargetClass(Class<VideoCapture> targetClass) {
            config.insertOption(UseCaseConfig.OPTION_TARGET_CLASS, targetClass);
            if (!config.containsOption(UseCaseConfig.OPTION_TARGET_NAME)) {
                setTargetName(targetClass.getCanonicalName() + "-" + UUID.randomUUID());
            }
            return this;
        }

        @Override
        public Builder setTargetName(String targetName) {
            config.insertOption(UseCaseConfig.OPTION_TARGET_NAME, targetName);
            return this;
        }

        @Override
        public Builder setDefaultSessionConfig(SessionConfig sessionConfig) {
            config.insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, sessionConfig);
            return this;
        }

        @Override
        public Builder setDefaultCaptureConfig(CaptureConfig captureConfig) {
            config.insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, captureConfig);
            return this;
        }

        @Override
        public Builder setSessionOptionUnpacker(SessionConfig.OptionUnpacker unpacker) {
            config.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, unpacker);
            return this;
        }

        @Override
        public Builder setCaptureOptionUnpacker(CaptureConfig.OptionUnpacker unpacker) {
            config.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, unpacker);
            return this;
        }

        @Override
        public Builder setSurfaceOccupancyPriority(int priority) {
            config.insertOption(UseCaseConfig.OPTION_SURFACE_OCCUPANCY_PRIORITY, priority);
            return this;
        }

        @Override
        public Builder setZslDisabled(boolean disabled) {
            config.insertOption(UseCaseConfig.OPTION_ZSL_DISABLED, disabled);
            return this;
        }

        @Override
        public Builder setHighResolutionDisabled(boolean disabled) {
            config.insertOption(UseCaseConfig.OPTION_HIGH_RESOLUTION_DISABLED, disabled);
            return this;
        }

        @Override
        public Builder setCaptureType(CaptureType captureType) {
            config.insertOption(UseCaseConfig.OPTION_CAPTURE_TYPE, captureType);
            return this;
        }

        @Override
        public Builder setStreamUseCase(StreamUseCase streamUseCase) {
            config.insertOption(UseCaseConfig.OPTION_STREAM_USE_CASE, streamUseCase);
            return this;
        }
    }
}
