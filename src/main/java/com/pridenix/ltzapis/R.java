package com.pridenix.ltzapis;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_bg=0x7f050035;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_fg=0x7f07005d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f0e0005;
  }
}
