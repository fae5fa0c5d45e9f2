package com.renmefen.mobile;

public final class R {

  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f02000f;

    private color() {}
  }

  public static final class drawable {
    public static int ic_stat_krm=0x7f04001b;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;
    public static int ic_launcher_foreground=0x7f080001;
    public static int ic_launcher_round=0x7f080002;

    private mipmap() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f0d0000;
    public static int data_extraction_rules=0x7f0d0001;
    public static int file_paths=0x7f0d0002;
    public static int network_security_config=0x7f0d0003;

    private xml() {}
  }
}
