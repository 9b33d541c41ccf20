package com.fenritra.mkmy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
