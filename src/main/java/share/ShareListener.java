package share;

/**
 * Receives the picks of a ToolMenu: an item with an icon by its icon's resource id, an item
 * without one by its title.
 */
public interface ShareListener {
    void onShareItemClick(int id);

    void onShareResult(String platformName);

    /**
     * Does nothing by default, so listeners whose menu has only icon items need not override it.
     */
    default void onMenuItemClick(String title) {
    }
}
