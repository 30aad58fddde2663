package com.calsanor.calsanor;

/**
 * IDs of the custom attributes that R$styleable.AppWidgetAttrs lists. Each value here must equal
 * the matching entry in that array.
 */
public final class R$attr {
    public static int appWidgetInnerRadius = 2130903101;
    public static int appWidgetPadding = 2130903102;
    public static int appWidgetRadius = 2130903103;
    public R$attr() {
    }
}
