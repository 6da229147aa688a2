package jaltetix.phone.rss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the RSS items seen per feed in the RSS_content table, one row per rssid and guid, with
 * is_read "true" once the article was opened (RssContentFragment), so the read state outlives a
 * reload of the feed.
 */
public final class FeedDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "rss_feed.db";
    private static final int DATABASE_VERSION = 1;

    public FeedDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists RSS_content"
                + "(`rssid` varchar(200) not null, `guid` varchar(500) not null, "
                + "`title` text, `description` text, `link` text, `pubdate` varchar(100), "
                + "`is_read` varchar(10) default 'false', primary key (`rssid`, `guid`));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
