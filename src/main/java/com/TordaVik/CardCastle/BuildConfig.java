package com.TordaVik.CardCastle;

/**
 * 自动生成的构建常量类，不要手动修改。
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.TordaVik.CardCastle";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "3.6";
}
