package com.syvarix.skywing;

public final class BuildConfig {
}
