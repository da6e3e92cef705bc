package com.obnoria.rollcall;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
