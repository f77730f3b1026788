package com.brinobex.ppob;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sampleclient.ppob";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sampleclient";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0-sampleclient";
  public static final String CLIENT = "sampleclient";
  public static final boolean FITUR_KEAGENAN = true;
  public static final boolean FITUR_PRODUK_BELANJA = true;
}
