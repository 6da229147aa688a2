package jaltetix.phone.rss;

/**
 * One item of an RSS channel as RssHandler reads it.
 */
public final class RssItem {
    public String title;
    public String link;
    public String description;
    public String category;
    public String pubDate;
    public String guid;
}
