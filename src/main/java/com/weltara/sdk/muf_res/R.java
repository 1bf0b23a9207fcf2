package com.weltara.sdk.muf_res;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int not = 2131231433;
  }

  public static final class id {
    private id() {}

    public static int progressbar_view = 2131297519;
  }

  public static final class layout {
    private layout() {}

    public static int clear = 2131493159;
    public static int layoutmain = 2131493204;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int app_icon = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820895;
    public static int facebook_app_id = 2131821000;
    public static int facebook_client_token = 2131821001;
    public static int fb_login_protocol_scheme = 2131821006;
    public static int game_view_content_description = 2131821009;
    public static int notification_channelid = 2131821139;
    public static int push_notification_channel_id = 2131821159;
    public static int server_client_id = 2131821179;
  }

  public static final class style {
    private style() {}

    public static int BaseUnityTheme = 2131886352;
    public static int UnityThemeSelector = 2131886805;
    public static int UnityThemeSelector_Translucent = 2131886806;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2132017155;
  }
}
