package com.calsanor.calsanor;

/**
 * Dimension resource IDs. Sizes are read through these at runtime, so the actual pixel values can
 * vary by screen configuration while the ID stays fixed.
 */
public final class R$dimen {
    public static int action_buttons_height = 2131099729;
    public static int action_page_indicate = 2131099731;
    public static int action_space_h = 2131099732;
    public static int action_space_v = 2131099733;
    public static int action_text_size = 2131099734;
    public static int action_top_height = 2131099736;
    public static int activity_horizontal_margin = 2131099737;
    public static int activity_vertical_margin = 2131099738;
    public static int appNameTS = 2131099739;
    public static int buttonSpace = 2131099741;
    public static int calcBoardH = 2131099743;
    public static int chart_comma_width = 2131099747;
    public static int chart_int_width = 2131099748;
    public static int chart_text_width = 2131099749;
    public static int custom_bt_round_circle = 2131099779;
    public static int editor_text_size = 2131099868;
    public static int fontSize0 = 2131099874;
    public static int fontSize1 = 2131099875;
    public static int formulaItemW = 2131099876;
    public static int imgBtSize = 2131099916;
    public static int imgBtUDSize = 2131099917;
    public static int keyboardSpace = 2131099921;
    public static int latexCmdPad = 2131099922;
    public static int latexCmdSpace = 2131099923;
    public static int letterKeyboardW = 2131099924;
    public static int letterMTS = 2131099925;
    public static int letterMTS_base = 2131099926;
    public static int line_stroke_width = 2131099927;
    public static int nav_text_size = 2131100551;
    public static int sketchpad_axis_size = 2131100568;
    public static int sketchpad_subtext_size = 2131100569;
    public static int sketchpad_text_size = 2131100570;
    public static int widget_button_fontSize = 2131100599;
    public static int widget_button_height = 2131100600;
    public static int widget_margin = 2131100601;
    public R$dimen() {
    }
}
