package com.miredex.cardcastle.privacy;

public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static final int CardCastlePrivacyTheme = 0x7f0c00a3;
  }

  public static final class xml {
    private xml() {}

    public static final int network_security_config_unity = 0x7f0e0003;
  }
}
