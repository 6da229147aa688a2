/*
 * Reads branch records from a local SQLite table named KeepSiteInfo, creating the table on
 * construction if it does not exist. Each lookup method queries the table, maps rows through
 * readRow into BranchInfo objects and closes the cursor in its finally block. findByKeepSiteId and
 * both search methods also close the database, so an instance serves one such call and callers
 * create a new one for each query. Exceptions inside a query are swallowed, and the method returns
 * whatever it had read.
 */
package jaltetix.phone.branch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jaltetix.phone.targettype.fragments.LibraryCacheHelper;

public final class KeepSiteInfoDao {
	/**
	 * The same name appears as a literal inside createSql, so both must change together.
	 */
	private final String tableName = "KeepSiteInfo";
	private final String createSql = ("create table if not exists KeepSiteInfo"
			+ "(name varchar(50) not null, " + "district varchar(200)"
			+ ",strokeCount int, " + "keepsiteId varchar(50) not null, "
			+ "longitude varchar(50), " + "latitude varchar(50), "
			+ "address varchar(50), " + "tel varchar(50), "
			+ "period varchar(50) );");
	/**
	 * Opened writable in the constructor and closed by every lookup except countBranches.
	 */
	public SQLiteDatabase database;

	public KeepSiteInfoDao(Context context) {
		this.database = new LibraryCacheHelper(context).getWritableDatabase();
		this.database.execSQL(this.createSql);
	}

	public final BranchInfo findByKeepSiteId(String keepSiteId) {
		BranchInfo branch = null;
		Cursor cur = null;
		try {
			cur = this.database.query(tableName, null, "keepsiteId=?",
					new String[] { keepSiteId }, null, null, null);
			if (cur.moveToFirst()) {
				// Every matching row is read, but each one overwrites the last, so with duplicate
				// ids the final row wins. No match returns null.
				for (int i = 0; i < cur.getCount(); i++) {
					branch = readRow(cur);
					cur.moveToNext();
				}
			}
		} catch (Exception ex) {
			// a failed lookup returns whatever was read so far
		} finally {
			if (cur != null)
				cur.close();
			this.database.close();
			SQLiteDatabase.releaseMemory();
		}
		return branch;
	}

	public final List<BranchInfo> searchByStroke(String filter) {
		List<BranchInfo> branches = new ArrayList<BranchInfo>();
		Cursor cur = null;
		try {
			// The default query returns every branch, ordered by stroke count then name.
			cur = this.database.query(tableName, null, null, null, null, null,
					"strokeCount, name");
			// A null or blank filter keeps the full list. Otherwise the first cursor is closed and
			// replaced by a substring match on name or address. For example, filter "中" binds
			// "%中%" to both placeholders. The filter is not trimmed, so surrounding spaces become
			// part of the pattern.
			if (filter != null && filter.trim().length() > 0) {
				cur.close();
				cur = this.database.query(tableName, null, "name like ? "
						+ "or address like ?",
						new String[] { "%" + filter + "%", "%" + filter + "%" },
						null, null, "strokeCount, name");
			}
			if (cur.moveToFirst()) {
				for (int i = 0; i < cur.getCount(); i++) {
					branches.add(readRow(cur));
					cur.moveToNext();
				}
			}
		} catch (Exception ex) {
			// a failed search returns the rows read so far
		} finally {
			if (cur != null)
				cur.close();
			this.database.close();
			SQLiteDatabase.releaseMemory();
		}
		return branches;
	}

	public final List<BranchInfo> searchByDistrict(String filter) {
		List<BranchInfo> branches = new ArrayList<BranchInfo>();
		Cursor cur = null;
		try {
			// Same flow as searchByStroke, but ordered by district first. Rows sharing a district
			// are then adjacent, which the list adapter's district headers depend on.
			cur = this.database.query(tableName, null, null, null, null, null,
					"district,strokeCount");
			if (filter != null && filter.trim().length() > 0) {
				cur.close();
				cur = this.database.query(tableName, null, "name like ? "
						+ "or address like ?",
						new String[] { "%" + filter + "%", "%" + filter + "%" },
						null, null, "district,strokeCount");
			}
			if (cur.moveToFirst()) {
				for (int i = 0; i < cur.getCount(); i++) {
					branches.add(readRow(cur));
					cur.moveToNext();
				}
			}
		} catch (Exception ex) {
			// a failed search returns the rows read so far
		} finally {
			if (cur != null)
				cur.close();
			this.database.close();
			SQLiteDatabase.releaseMemory();
		}
		return branches;
	}

	public final int countBranches() {
		int count = 0;
		Cursor cur = null;
		try {
			cur = this.database.query(tableName, null, null, null, null,
					null, null);
			// An empty table leaves moveToFirst false and the count at 0.
			if (cur.moveToFirst()) {
				count = cur.getCount();
			}
		} catch (Exception ex) {
			// counts as empty on failure
		} finally {
			if (cur != null)
				cur.close();
			SQLiteDatabase.releaseMemory();
		}
		return count;
	}

	private static BranchInfo readRow(Cursor cursor) {
		BranchInfo branch = new BranchInfo();
		branch.address = cursor.getString(cursor.getColumnIndex("address"));
		branch.district = cursor.getString(cursor.getColumnIndex("district"));
		branch.keepsiteId = cursor.getString(cursor
				.getColumnIndex("keepsiteId"));
		branch.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
		branch.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
		branch.name = cursor.getString(cursor.getColumnIndex("name"));
		branch.period = cursor.getString(cursor.getColumnIndex("period"));
		// The integer column becomes a decimal string, so Integer.valueOf in the list adapter can
		// parse strokeCount for rows read here.
		branch.strokeCount = String.valueOf(cursor.getInt(cursor
				.getColumnIndex("strokeCount")));
		branch.tel = cursor.getString(cursor.getColumnIndex("tel"));
		return branch;
	}
}
