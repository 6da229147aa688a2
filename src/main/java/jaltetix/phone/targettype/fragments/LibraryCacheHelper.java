package jaltetix.phone.targettype.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's local cache database. It creates the SpecifiedBook table (the teacher zone's
 * course reserves, one row per scId, so a reload skips the rows already stored); KeepSiteInfoDao
 * adds its KeepSiteInfo table itself.
 */
public final class LibraryCacheHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "library_cache.db";
    private static final int DATABASE_VERSION = 1;

    public LibraryCacheHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists SpecifiedBook"
                + "(scId varchar(50) primary key not null, courseName varchar(200), "
                + "department varchar(200), teacherName varchar(100), numOfBooks varchar(20));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
