package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

/**
 * Stand-in for Fresco's entry point. SimpleDraweeView (stand-in) loads by itself and through
 * Glide, so there is nothing to initialize.
 */
public class Fresco {

    public static void initialize(Context context, ImagePipelineConfig imagePipelineConfig) {
    }
}
