package com.lansaza.android;

/** Application resource IDs. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launch_background = 2130837508;
    public static int launcher_background = 2130837509;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_back = 2130968577;
    public static int ic_brand = 2130968578;
    public static int ic_check = 2130968585;
    public static int ic_chevron = 2130968586;
    public static int ic_close = 2130968587;
    public static int ic_copy = 2130968588;
    public static int ic_download = 2130968589;
    public static int ic_eye = 2130968590;
    public static int ic_eye_off = 2130968591;
    public static int ic_gear = 2130968592;
    public static int ic_launch_mark = 2130968593;
    public static int ic_launcher_foreground = 2130968594;
    public static int ic_launcher_monochrome = 2130968595;
    public static int ic_playstation = 2130968596;
    public static int ic_xbox = 2130968597;
    public static int launcher_artwork = 2130968598;
  }

  public static final class font {
    private font() {}

    public static int geist_mono = 2131034112;
    public static int geologica_medium = 2131034113;
    public static int geologica_regular = 2131034114;
    public static int geologica_semibold = 2131034115;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
  }

  public static final class style {
    private style() {}

    public static int Theme_LansaZa = 2131427337;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 2131558400;
  }
}
