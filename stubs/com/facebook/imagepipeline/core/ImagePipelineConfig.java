package com.facebook.imagepipeline.core;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for Fresco's image pipeline configuration. SimpleDraweeView (stand-in) has no pipeline
 * of its own, so the settings are taken and not used.
 */
public class ImagePipelineConfig {

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        public Builder setDiskCacheDir(File dir) {
            return this;
        }

        public ImagePipelineConfig build() {
            return new ImagePipelineConfig();
        }
    }
}
