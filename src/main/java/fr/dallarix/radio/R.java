package fr.dallarix.radio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f030002;

    public static int ic_launcher_background = 0x7f03000d;

    public static int logo_spr_background = 0x7f03000e;

    public static int purple_200 = 0x7f030013;

    public static int purple_500 = 0x7f030014;

    public static int purple_700 = 0x7f030015;

    public static int teal_200 = 0x7f030017;

    public static int teal_700 = 0x7f030018;

    public static int white = 0x7f03001b;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_logo_foreground = 0x7f050002;

    public static int ic_launcher_background = 0x7f050058;

    public static int ic_launcher_foreground = 0x7f050059;

    public static int logo_spr = 0x7f05005a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_foreground = 0x7f0a0001;

    public static int ic_launcher_round = 0x7f0a0002;

    public static int logo_spr = 0x7f0a0003;

    public static int logo_spr_foreground = 0x7f0a0004;

    public static int logo_spr_round = 0x7f0a0005;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_DallaRixRadio = 0x7f0d002f;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0f0000;

    public static int data_extraction_rules = 0x7f0f0001;
  }
}
