package jaltetix.phone.branch;

/**
 * One news row read by LibraryRowParser: the Row attributes targetUrl and targetType, the
 * itemAction and param attributes, and the tabName, title, devisionName and postDate texts.
 */
public final class NewsItem {
    public String targetUrl;
    public String targetType;
    public String actionMethod;
    public String actionModule;
    public String actionName;
    public String actionType;
    public String paramName;
    public String paramValue;
    public String tabName;
    public String title;
    public String divisionName;
    public String postDate;
}
