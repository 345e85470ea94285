package one.pivinko.radio;

public final class R {
  private R() {
  }

  public static final class color {
    public static int launcher_background = 0x7f020004;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;
    public static int ic_launcher_monochrome = 0x7f040007;
    public static int ic_stat_play2 = 0x7f040008;
    public static int pivinko_logo = 0x7f040062;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_description = 0x7f090001;
    public static int app_name = 0x7f090002;
    public static int playback_channel_name = 0x7f09006d;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Play2 = 0x7f0a000f;

    private style() {
    }
  }
}
