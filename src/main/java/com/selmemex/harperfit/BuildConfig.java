package com.selmemex.harperfit;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
