package vn.brareto.algaesmart;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_algaesmart_logo=0x7f06005e;

    public static int ic_launcher_background=0x7f060065;

    public static int ic_launcher_foreground=0x7f060066;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0b0000;

    public static int ic_launcher_round=0x7f0b0001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0c001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_AlgaeSmartMES=0x7f0d00f8;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f0f0000;

    public static int data_extraction_rules=0x7f0f0001;

    public static int file_paths=0x7f0f0002;

    public static int network_security_config=0x7f0f0003;
  }
}
