package top.dornerex.moonchat;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_notification = 2130837504;
  }

  public static final class font {
    private font() {
    }

    public static int xiaoxiong_cute = 2130903040;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2130968576;
    public static int ic_launcher_round = 2130968577;
  }

  public static final class color {
    private color() {
    }

    public static int moon_purple = 2130771968;
    public static int moon_surface = 2130771969;
    public static int white = 2130771970;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131034112;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_MoonChat = 2131099648;
    public static int ThemeMoonChatBase = 2131099649;
  }

  public static final class xml {
    private xml() {
    }

    public static int network_security_config = 2131165184;
  }
}
