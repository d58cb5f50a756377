package com.miredex.cardcastle.network;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static final int network_security_config_unity = 0x7f0e0003;
  }
}
