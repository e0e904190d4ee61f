package org.torvenix.magneticstorm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
