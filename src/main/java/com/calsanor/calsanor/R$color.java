package com.calsanor.calsanor;

/**
 * Color resource IDs. Code passes these to resource lookups instead of holding raw color values,
 * so each one must match the packed resources.
 */
public final class R$color {
    public static int Dialog_background = 2131034113;
    public static int bg_keyboard = 2131034153;
    public static int bgray = 2131034154;
    public static int bkg_color = 2131034155;
    public static int black = 2131034156;
    public static int blue = 2131034157;
    public static int bt_keyboard = 2131034164;
    public static int button_policy_blue = 2131034168;
    public static int button_press = 2131034169;
    public static int colorAccent = 2131034176;
    public static int colorPrimary = 2131034177;
    public static int colorPrimaryDark = 2131034178;
    public static int ed_bkg_color = 2131034233;
    public static int formaula_tab_sel = 2131034238;
    public static int gold = 2131034240;
    public static int gray = 2131034241;
    public static int light_blue_200 = 2131034246;
    public static int light_blue_50 = 2131034247;
    public static int light_blue_600 = 2131034248;
    public static int light_blue_900 = 2131034249;
    public static int lineColor = 2131034250;
    public static int ltgray = 2131034253;
    public static int modular_bt_keyboard = 2131034855;
    public static int modular_sel_bt_keyboard = 2131034856;
    public static int pw_item_press = 2131034923;
    public static int red = 2131034925;
    public static int textColorPrimary = 2131034963;
    public static int transparent = 2131034970;
    public static int white = 2131034971;
    public static int white6 = 2131034972;
    public static int white9 = 2131034973;
    public static int widget_Bt = 2131034974;
    public static int widget_background = 2131034975;
    public static int widget_color = 2131034976;
    public static int widget_dark_background = 2131034977;
    public static int widget_honor_Bt = 2131034978;
    public R$color() {
    }
}
