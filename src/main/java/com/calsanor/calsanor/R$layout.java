package com.calsanor.calsanor;

/**
 * Layout resource IDs passed to inflation or setContentView. Each value has to match the layout
 * packed with the same build.
 */
public final class R$layout {
    public static int activity_about = 2131427356;
    public static int activity_color = 2131427357;
    public static int activity_help = 2131427358;
    public static int activity_login = 2131427359;
    public static int activity_main_calc = 2131427360;
    public static int activity_ocr = 2131427361;
    public static int activity_preview = 2131427362;
    public static int activity_sign_notify = 2131427363;
    public static int activity_sketchpad = 2131427364;
    public static int activity_splash = 2131427365;
    public static int activity_subscribe = 2131427366;
    public static int activity_test = 2131427367;
    public static int calc_app_widget = 2131427368;
    public static int calc_app_widget_honor = 2131427369;
    public static int color_palette = 2131427370;
    public static int color_palette_item = 2131427371;
    public static int connect_webview = 2131427372;
    public static int const_vector_set_keyboard = 2131427373;
    public static int derivative_def = 2131427377;
    public static int eqs_def = 2131427407;
    /**
     * The formula0 to formula5 layouts are separate resources with their own IDs. Code that picks
     * one by number must stay within these six.
     */
    public static int formula0 = 2131427408;
    public static int formula1 = 2131427409;
    public static int formula2 = 2131427410;
    public static int formula3 = 2131427411;
    public static int formula4 = 2131427412;
    public static int formula5 = 2131427413;
    public static int fragment_me = 2131427414;
    public static int fragment_setting = 2131427415;
    public static int fragment_sketchpad = 2131427416;
    public static int int_keyboard = 2131427419;
    public static int keyboard_base = 2131427420;
    public static int keyboard_pro = 2131427421;
    public static int keyboard_science = 2131427422;
    public static int letter_caps_keyboard = 2131427423;
    public static int letter_keyboard = 2131427424;
    public static int matrix_def = 2131427445;
    public static int matrix_keyboard = 2131427446;
    public static int more_keyboard = 2131427447;
    public static int my_spinner = 2131427480;
    public static int pop_up_item = 2131427487;
    public static int pop_up_window = 2131427488;
    public static int sketch_pad_def = 2131427492;
    public static int stat_keyboard = 2131427493;
    public static int subscribe_item = 2131427494;
    public static int toolbar_with_back = 2131427502;
    public R$layout() {
    }
}
