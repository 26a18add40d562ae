package com.cynenex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 0x7f020000;
    public static int launcher_background = 0x7f020001;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class style {
    private style() {}

    public static int Theme_CyneNex = 0x7f0a0005;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0c0000;
  }
}
