package com.mirivo.multirecpos.Printer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
