package expo.modules.questerwidgets;

public final class R {
  private R() {}

  public static final class drawable {
    public static int quester_widget_dark = 2131165462;
    public static int quester_widget_light = 2131165463;

    private drawable() {}
  }

  public static final class layout {
    public static int quester_widget = 2131492976;
    public static int quester_widget_compact = 2131492977;
    public static int quester_widget_preview_quest = 2131492978;
    public static int quester_widget_preview_today = 2131492979;

    private layout() {}
  }

  public static final class id {
    public static int widget_root = 2131296868;
    public static int widget_title = 2131296869;
    public static int widget_value = 2131296871;
    public static int widget_label = 2131296864;
    public static int widget_detail = 2131296862;
    public static int widget_updated = 2131296870;
    public static int widget_progress = 2131296865;
    public static int widget_progress_dark = 2131296867;
    public static int widget_progress_container = 2131296866;
    public static int widget_edit = 2131296863;

    private id() {}
  }

  public static final class xml {
    public static int quester_widget_quest = 2132082695;
    public static int quester_widget_today = 2132082696;

    private xml() {}
  }

  public static final class string {
    public static int quester_widget_quest_name = 2131886417;
    public static int quester_widget_quest_description = 2131886416;
    public static int quester_widget_edit = 2131886414;
    public static int quester_widget_config_title = 2131886413;
    public static int quester_widget_today_name = 2131886419;
    public static int quester_widget_today_description = 2131886418;
    public static int quester_widget_edit_description = 2131886415;

    private string() {}
  }

  public static final class style {
    public static int QuesterWidgetConfigurationTheme = 2131951969;
    public static int QuesterWidgetConfigurationDarkTheme = 2131951968;

    private style() {}
  }
}
