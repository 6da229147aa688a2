package jaltetix.phone.gip;

/**
 * The NavigationBar settings of the menu config. AppConfig.initialize fills them from the first
 * NavigationBar element; until then, and without one, the defaults below apply.
 */
public final class MenuConfig {
    private static final MenuConfig instance = new MenuConfig();

    /** Start colour of the custom navigation bar gradient ("backgroundcolor"). */
    public String backgroundColor;
    /** End colour of that gradient ("backgroundcolorend"). */
    public String backgroundColorEnd;
    /** Path of the action bar background image ("backgroundimage"). */
    public String backgroundImage;
    /** Start on the grid home page (IndexPage) rather than on the tabs ("displayGridHome"). */
    public Boolean displayGridHome = Boolean.TRUE;
    /** Give the tabs a home tab showing the first-level menu ("useFirstLevelMenu"). */
    public Boolean useFirstLevelMenu = Boolean.TRUE;
    /** Columns of the menu grids ("columnsPerRow"); 0 until set. */
    public int columnsPerRow;

    private MenuConfig() {
    }

    public static MenuConfig getInstance() {
        return instance;
    }
}
