package com.calsanor.calsanor;

/**
 * AppWidgetAttrs lists the attribute IDs read together when styled attributes are obtained. The
 * index constants below give each attribute's position in that array.
 */
public final class R$styleable {
    public static int[] AppWidgetAttrs;
    /**
     * These indices are positions in AppWidgetAttrs, not resource IDs. If the array order changes,
     * these values must change with it, or values will be read from the wrong slot.
     */
    public static int AppWidgetAttrs_appWidgetInnerRadius = 0;
    public static int AppWidgetAttrs_appWidgetPadding = 1;
    public static int AppWidgetAttrs_appWidgetRadius = 2;

    static {
        // The order must match the indices above: innerRadius at 0, padding at 1, radius at 2.
        // These are the same IDs as the matching R$attr fields.
        int[] attrs = new int[3];
        attrs[0] = 2130903101;
        attrs[1] = 2130903102;
        attrs[2] = 2130903103;
        AppWidgetAttrs = attrs;
    }

    public R$styleable() {
    }
}
