package com.example.markdownnotes;

/** Application-specific resource IDs. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130837508;

    public static int window_background = 2130837513;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_add = 2130968577;

    public static int ic_ai = 2130968578;

    public static int alipay_qr = 2130968576;

    public static int ic_chevron_down = 2130968583;

    public static int ic_chevron_right = 2130968584;

    public static int ic_chevron_up = 2130968585;

    public static int ic_edit = 2130968586;

    public static int ic_folder = 2130968587;

    public static int ic_image = 2130968588;

    public static int ic_launcher_foreground = 2130968589;

    public static int ic_layout = 2130968590;

    public static int ic_note = 2130968591;

    public static int ic_outline = 2130968594;

    public static int ic_preview = 2130968592;

    public static int ic_screen_rotation = 2130968593;

    public static int wechatpay_qr = 2130968607;

    public static int widget_bg = 2130968608;

    public static int widget_item_bg = 2130968609;
  }

  public static final class id {
    private id() {}

    public static int reminder_compact_content = 2131034175;

    public static int reminder_compact_next = 2131034176;

    public static int reminder_compact_root = 2131034177;

    public static int reminder_compact_type = 2131034178;

    public static int reminder_item_content = 2131034179;

    public static int reminder_item_next = 2131034180;

    public static int reminder_item_root = 2131034181;

    public static int reminder_item_type = 2131034182;

    public static int reminder_widget_add = 2131034183;

    public static int reminder_widget_empty = 2131034184;

    public static int reminder_widget_list = 2131034185;

    public static int reminder_widget_refresh = 2131034186;

    public static int reminder_widget_root = 2131034187;

    public static int widget_add = 2131034212;

    public static int widget_compact_content = 2131034213;

    public static int widget_compact_date = 2131034214;

    public static int widget_compact_root = 2131034215;

    public static int widget_empty = 2131034216;

    public static int widget_item_content = 2131034217;

    public static int widget_item_date = 2131034218;

    public static int widget_item_root = 2131034219;

    public static int widget_list = 2131034220;

    public static int widget_refresh = 2131034221;

    public static int widget_root = 2131034222;
  }

  public static final class layout {
    private layout() {}

    public static int widget_reminder = 2131165193;

    public static int widget_reminder_compact = 2131165194;

    public static int widget_reminder_item = 2131165195;

    public static int widget_sticky = 2131165196;

    public static int widget_sticky_compact = 2131165197;

    public static int widget_sticky_item = 2131165198;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class string {
    private string() {}

    public static int action_about = 2131296258;

    public static int action_create_note = 2131296259;

    public static int action_view_files = 2131296260;

    public static int drawer_ai_input_hint = 2131296261;

    public static int app_name = 2131296257;

    public static int widget_add_reminder = 2131296343;

    public static int widget_add_sticky = 2131296344;

    public static int widget_next = 2131296345;

    public static int widget_no_reminder = 2131296346;

    public static int widget_no_sticky = 2131296347;

    public static int widget_refresh = 2131296348;

    public static int widget_reminder_empty = 2131296349;

    public static int widget_reminder_label = 2131296350;

    public static int widget_reminder_title = 2131296351;

    public static int widget_sticky_empty = 2131296352;

    public static int widget_sticky_label = 2131296353;

    public static int widget_sticky_title = 2131296354;
  }

  public static final class style {
    private style() {}

    public static int Theme_MarkdownNotes = 2131361802;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    public static int reminder_widget_info = 2131492866;

    public static int reminder_widget_info_wide = 2131492867;

    public static int sticky_widget_info = 2131492868;

    public static int sticky_widget_info_large = 2131492869;

    public static int sticky_widget_info_small = 2131492870;

    public static int sticky_widget_info_tall = 2131492871;

    public static int sticky_widget_info_wide = 2131492872;
  }
}
