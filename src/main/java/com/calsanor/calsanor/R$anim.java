package com.calsanor.calsanor;

/**
 * Android resource IDs for the two animations, looked up by these names. The values must match the
 * IDs packed with the app's resources, so they are never set by hand.
 */
public final class R$anim {
    public static int animation_hide = 2130771984;
    public static int animation_show = 2130771985;
    public R$anim() {
    }
}
