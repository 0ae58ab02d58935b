package ru.dravitix.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ink = 0x7f050039;

    public static int muted = 0x7f05003a;
  }

  public static final class drawable {
    private drawable() {}

    public static int arrow_left = 0x7f070070;

    public static int ic_stat_dravitix = 0x7f07005d;
  }

  public static final class font {
    private font() {}

    public static int jetbrains_mono = 0x7f080000;

    public static int unbounded = 0x7f080001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_maskable = 0x7f0d0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Dravitix = 0x7f0f0116;
  }

  public static final class xml {
    private xml() {}

    public static int files = 0x7f110000;
  }
}
