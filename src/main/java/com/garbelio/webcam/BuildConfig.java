package com.garbelio.webcam;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
