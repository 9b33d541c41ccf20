package com.facebook.imagepipeline.core;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for Fresco's image pipeline configuration: only the disk cache folder.
 */
public class ImagePipelineConfig {
    private final File diskCacheDir;

    private ImagePipelineConfig(Builder builder) {
        diskCacheDir = builder.diskCacheDir;
    }

    public File getDiskCacheDir() {
        return diskCacheDir;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private File diskCacheDir;

        private Builder(Context context) {
            diskCacheDir = new File(context.getCacheDir(), "image_cache");
        }

        public Builder setDiskCacheDir(File dir) {
            diskCacheDir = dir;
            return this;
        }

        public ImagePipelineConfig build() {
            return new ImagePipelineConfig(this);
        }
    }
}
