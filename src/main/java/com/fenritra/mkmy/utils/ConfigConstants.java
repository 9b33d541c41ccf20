package com.fenritra.mkmy.utils;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.File;

/**
 * Image pipeline settings for Fresco.initialize: the disk cache lives in the app's cache folder.
 */
public class ConfigConstants {
    private static final String IMAGE_PIPELINE_CACHE_DIR = "imagepipeline_cache";

    public static ImagePipelineConfig getImagePipelineConfig(Context context) {
        return ImagePipelineConfig.newBuilder(context)
                .setDiskCacheDir(new File(context.getCacheDir(), IMAGE_PIPELINE_CACHE_DIR))
                .build();
    }
}
