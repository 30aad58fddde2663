package com.calsanor.calsanor;

/**
 * Drawable resource IDs used for backgrounds, shapes and icons. A name with no matching drawable
 * in the packed resources fails when it is looked up.
 */
public final class R$drawable {
    public static int app_widget_background = 2131165308;
    public static int app_widget_inner_view_background = 2131165309;
    public static int button_bg = 2131165321;
    public static int button_rect_circle = 2131165322;
    public static int button_rect_circle_enable = 2131165323;
    public static int camera_button_background = 2131165324;
    public static int customseekbar = 2131165328;
    public static int divider = 2131165336;
    public static int edit_bg = 2131165337;
    public static int edit_rect_stroke = 2131165338;
    public static int example_appwidget_preview = 2131165339;
    public static int ic_camera = 2131165347;
    public static int linearlayout_border = 2131165362;
    public static int linearlayout_underline = 2131165363;
    public static int modular_keyboard = 2131165386;
    public static int modular_sel_keyboard = 2131165387;
    public static int my_cursor = 2131165425;
    public static int other_keyboard = 2131165440;
    public static int pw_item_bg = 2131165441;
    public static int radio = 2131165442;
    public static int radio_checked = 2131165443;
    public static int radio_unchecked = 2131165444;
    public static int shape_black_square_bg = 2131165458;
    public static int shape_blue_square_bg = 2131165459;
    public static int shape_cursor_color = 2131165461;
    public static int shape_point_circular = 2131165463;
    public static int spinner_border = 2131165468;
    public static int widget_bt = 2131165480;
    public static int widget_bt_circle = 2131165481;
    public static int widget_honor_bg = 2131165482;
    public static int widget_honor_bt = 2131165483;
    public static int widget_honor_bt_circle = 2131165484;
    public static int wxkf = 2131165485;
    public R$drawable() {
    }
}
