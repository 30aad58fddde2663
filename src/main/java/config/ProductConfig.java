package config;

/**
 * The products the app sells, as the server names them, and the sketch pad's label sizes in px.
 */
public abstract class ProductConfig {
    public static final String[] products = {"Week", "Month", "Year", "Weekly", "Monthly", "Yearly"};
    /**
     * These are static and not final, so an assignment changes the size for every later reader.
     */
    public static float labelTextSize = 36f;
    public static float symbolTextSize = 30f;
}
