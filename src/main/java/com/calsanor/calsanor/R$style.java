package com.calsanor.calsanor;

/**
 * Style and theme IDs. Underscores in the names stand in for the dots in the resource names, for
 * example Theme_Calsanor.
 */
public final class R$style {
    public static int AppTheme = 2131820561;
    public static int AppTheme_AppWidgetContainer = 2131820562;
    public static int AppTheme_AppWidgetContainerParent = 2131820563;
    public static int Base_Theme_Calsanor = 2131820673;
    public static int CircleStyle = 2131820844;
    public static int Dialog = 2131820847;
    public static int My_CheckBox = 2131820871;
    public static int PopupWindowAnimation = 2131820886;
    public static int Theme_Calsanor = 2131821210;
    public static int Widget_Calsanor_AppWidget_Container = 2131821709;
    public static int Widget_Calsanor_AppWidget_InnerView = 2131821710;
    public static int Widget_Calsanor_Honor_AppWidget_Container = 2131821711;
    public R$style() {
    }
}
