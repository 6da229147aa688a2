/*
 * Stores and reads bus data in a local SQLite database opened through BusDatabaseHelper, and
 * defines the column names that callers also use as map keys. Each save method walks a list of
 * maps, copies a fixed set of keys into one reused ContentValues and inserts one row per map, all
 * in a single transaction, so any failure keeps none of that call's rows. The load methods turn
 * cursor rows back into maps under the same keys, and findRelatedId looks up one id by route.
 * Several constants share a string value, so they can stand for one another as keys.
 */
package jaltetix.phone.targettype.bus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map keys are case-sensitive, so ID ("ID") and ID_ ("Id") name different entries, while ID_ and
 * ID_NEARESTSTOP are the same key.
 */
public final class StopRepository {

    // 相關的資料庫欄位名稱
    // KaohsiungBusSTOP
    public final static String ID="ID";
 	public final static String PROVIDER_ID="ProviderId";
 	public final static String NAME_ZH="nameZh";
 	public final static String GXCODE="gxcode";
 	public final static String DDESC="ddesc";
 	public final static String DEPARTURE_ZH="departureZh";
 	public final static String DESTINATION_ZH="destinationZh";
 	
 	//KaohsiungBusEstimateTime
	public final static String ID_="Id";
	public final static String STOP_ID="StopID";
 	public final static String SID="SID";
 	public final static String STOP_NAME="StopName";
 	public final static String GO_BACK="GoBack";
 	public final static String SEQ_NO="seqNo";
 	public final static String VALUE="Value";
 	public final static String COME_TIME="comeTime";
 	public final static String IVRNO="IVRNO";
 	public final static String CAR_ID="carId";
 	public final static String EXT_VOICE_NO="EXTVoiceNo";
	
 	//KaohsiungBusnearestSTOP
 	public final static String ID_NEARESTSTOP="Id";
	public final static String ROUTE_ID="routeId";
	/**
	 * Same string as NAME_ZH, so maps built with either constant use one key.
	 */
	public final static String NAME_ZA="nameZh";
    public final static String SEQ_NO_NEARESTSTOP="seqNo";
   	public final static String PGP="pgp";
    public final static String TERMINAL="terminal";
    public final static String DISTRICT_ID= "districtId";
	public final static String GOBACK_NEARESTSTOP="GoBack";
    public final static String LATITUDE="latitude";
    public final static String LONGITUDE="longitude";
	public final static String EXT_VOICE_NO_NEARESTSTOP="EXTVoiceNO";
	
	//KSBUS_RELATED
	public final static String ID_KSBUS_RELATED  =  "ID";

    // 使用資料庫的操作類別
    BusDatabaseHelper dbHelper;

    // 建立一個 constructor 方便實體化該物件
    public StopRepository(Context context) {
        // Only builds the helper; the database itself is opened lazily by each method.
        dbHelper = new BusDatabaseHelper(context);
    }

    // 載入欲儲存的資料
    public final void saveStops(List<Map<String, Object>> stops) {
        // 新增一筆資料所使用到的容器
        ContentValues values = new ContentValues();
        // 開啟資料庫
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Every listed key must be present in every map, because toString() on a missing value
        // throws NullPointerException. The catch then skips setTransactionSuccessful, so
        // endTransaction rolls back every insert made in this call. For example, with three maps
        // where the second lacks GXCODE, nothing is stored. An empty list commits an empty
        // transaction.
        try {
            // 宣告交易開始
            db.beginTransaction();
            // 查看將要被儲存至手機的資料
            for (int i = 0; i < stops.size(); i++) {
                // 將變數逐一放入values當中
                values.put(ID, stops.get(i).get(ID).toString());
                values.put(PROVIDER_ID, stops.get(i).get(PROVIDER_ID).toString());
                values.put(NAME_ZH, stops.get(i).get(NAME_ZH).toString());
                values.put(GXCODE, stops.get(i).get(GXCODE).toString());
                values.put(DDESC,stops.get(i).get(DDESC).toString());
                values.put(DEPARTURE_ZH, stops.get(i).get(DEPARTURE_ZH).toString());
                values.put(DESTINATION_ZH, stops.get(i).get(DESTINATION_ZH).toString());
                // 開始寫入欲儲存的資料
                db.insert("KaohsiungBusSTOP", null, values);
                // 記得values的資料在使用完之後需要清空
                values.clear();
            }
            // 回報交易成功
            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            // 結束交易
            db.endTransaction();
            // 釋放資料庫
            SQLiteDatabase.releaseMemory();
        }
    }

    // 載入欲儲存的資料
    public final void saveEstimateTimes(List<Map<String, Object>> estimateTimes) {
        // 新增一筆資料所使用到的容器
        ContentValues values = new ContentValues();
        // 開啟資料庫
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Same contract as saveStops: the eleven keys are required in each map, and one bad map
        // discards the whole batch silently. The caller in this document passes the list produced
        // by BusDynInfoParser.
        try {
            // 宣告交易開始
            db.beginTransaction();
            // 查看將要被儲存至手機的資料
            for (int i = 0; i < estimateTimes.size(); i++) {
                // 將變數逐一放入values當中
                values.put(ID_,estimateTimes.get(i).get(ID_).toString());
                values.put(STOP_ID, estimateTimes.get(i).get(STOP_ID).toString());
                values.put(SID, estimateTimes.get(i).get(SID).toString());
                values.put(STOP_NAME, estimateTimes.get(i).get(STOP_NAME).toString());
                values.put(GO_BACK, estimateTimes.get(i).get(GO_BACK).toString());
                values.put(SEQ_NO, estimateTimes.get(i).get(SEQ_NO).toString());
                values.put(VALUE, estimateTimes.get(i).get(VALUE).toString());
                values.put(COME_TIME, estimateTimes.get(i).get(COME_TIME).toString());
                values.put(IVRNO, estimateTimes.get(i).get(IVRNO).toString());
                values.put(CAR_ID, estimateTimes.get(i).get(CAR_ID).toString());
                values.put(EXT_VOICE_NO, estimateTimes.get(i).get(EXT_VOICE_NO).toString());
                
                
                // 開始寫入欲儲存的資料
                db.insert("KaohsiungBusEstimateTime", null, values);
                // 記得values的資料在使用完之後需要清空
                values.clear();
            }

            // 回報交易成功
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            // 結束交易
            db.endTransaction();
            // 釋放資料庫
            SQLiteDatabase.releaseMemory();
        }
    }

    // 取出已儲存的資料
    public final List<Map<String, Object>> loadStops() {
        // 設定變數
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        // 開啟資料庫
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // No selection, grouping or ordering, so every stored stop is returned in SQLite's own
        // order.
        Cursor cursor = db.query("KaohsiungBusSTOP", null, null, null, null, null, null);
        try {
            // moveToFirst returns false on an empty table, so the method returns an empty list
            // rather than null.
            if (cursor.moveToFirst()) {
                // Steps exactly getCount() times, moving the cursor once after each row is copied.
                for (int i = 0; i < cursor.getCount(); i++) {
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put(ID, cursor.getString(cursor.getColumnIndex(ID)));
                    item.put(PROVIDER_ID,cursor.getString(cursor.getColumnIndex(PROVIDER_ID)));
                    item.put(NAME_ZH, cursor.getString(cursor.getColumnIndex(NAME_ZH)));
                    item.put(GXCODE, cursor.getString(cursor.getColumnIndex(GXCODE)));
                    item.put(DDESC,  cursor.getString(cursor.getColumnIndex(DDESC)));
                    item.put(DEPARTURE_ZH, cursor.getString(cursor.getColumnIndex(DEPARTURE_ZH)));
                    item.put(DESTINATION_ZH,cursor.getString(cursor.getColumnIndex(DESTINATION_ZH)));

                    result.add(item);// 將上面的結果加到result中
                    cursor.moveToNext();// 往下一個位置前進
                }
            }
        } catch (Exception e) {
            // 發生例外時回傳目前已讀取的資料
            return result;
        } finally {
            // The finally block runs before either return, so the cursor and the database are
            // closed even on the partial-result path.
            if (cursor != null) {
                // Close the cursor
                cursor.close();
            }
            // Close the db
            db.close();

            // 釋放資料庫
            SQLiteDatabase.releaseMemory();
        }

        return result;
    }

    /**
     * Same all-or-nothing transaction as the other save methods, over eleven keys. The LATITUDE
     * and LONGITUDE values are stored as the strings their toString() produces, and
     * loadNearestStops later compares them numerically inside SQL.
     */
    public final void saveNearestStops(List<Map<String, Object>> kaohsiungBusnearestSTOP) {
        // 新增一筆資料所使用到的容器
        ContentValues values = new ContentValues();
        // 開啟資料庫
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            // 宣告交易開始
            db.beginTransaction();
            // 查看將要被儲存至手機的資料
            for (int i = 0; i < kaohsiungBusnearestSTOP.size(); i++) {
                //將變數逐一放入values當中
                values.put(ID_NEARESTSTOP, kaohsiungBusnearestSTOP.get(i).get(ID_NEARESTSTOP).toString());
                values.put(ROUTE_ID,kaohsiungBusnearestSTOP.get(i).get(ROUTE_ID).toString());
                values.put(NAME_ZA,kaohsiungBusnearestSTOP.get(i).get(NAME_ZA).toString());
                values.put(SEQ_NO_NEARESTSTOP, kaohsiungBusnearestSTOP.get(i).get(SEQ_NO_NEARESTSTOP).toString());
                values.put(PGP,kaohsiungBusnearestSTOP.get(i).get(PGP).toString());
                values.put(TERMINAL, kaohsiungBusnearestSTOP.get(i).get(TERMINAL).toString());
                values.put(DISTRICT_ID, kaohsiungBusnearestSTOP.get(i).get(DISTRICT_ID).toString());
                values.put(GOBACK_NEARESTSTOP, kaohsiungBusnearestSTOP.get(i).get(GOBACK_NEARESTSTOP).toString());
                values.put(LATITUDE, kaohsiungBusnearestSTOP.get(i).get(LATITUDE).toString());
                values.put(LONGITUDE, kaohsiungBusnearestSTOP.get(i).get(LONGITUDE).toString());
                values.put(EXT_VOICE_NO_NEARESTSTOP, kaohsiungBusnearestSTOP.get(i).get(EXT_VOICE_NO_NEARESTSTOP).toString());
                // 開始寫入欲儲存的資料
                db.insert("KaohsiungBusnearestSTOP", null, values);
                // 記得values的資料在使用完之後需要清空
                values.clear();
            }
            // 回報交易成功
            db.setTransactionSuccessful();

        } catch (Exception e) {
        } finally {
            // 結束交易
            db.endTransaction();
            // 釋放資料庫
            SQLiteDatabase.releaseMemory();
        }
    }

    // 取出已儲存的資料
    public final List<Map<String, Object>> loadNearestStops(Location location,String latitudeRange,String longitudeRange) {
        // 設定變數
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // 開啟資料庫
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // 查詢經緯度差距在範圍內的站牌，並依站名與路線分組
        Cursor cursor = db.query("KaohsiungBusnearestSTOP", null,"ABS("+ Double.toString(location.getLatitude())+"-"+LATITUDE+")<="+latitudeRange
        		+" AND " + "ABS("+ Double.toString(location.getLongitude())+"-"+LONGITUDE+")<="+longitudeRange , null, NAME_ZA + ", "+ROUTE_ID, null, null);
        // The filter keeps stops whose latitude and longitude each lie within their range, in degrees, of
        // the location, a box rather than a circle. For example, latitude 22.63 with latitudeRange "0.005"
        // admits 22.625 to 22.635. Both ranges are pasted into the SQL text as written, so they must
        // be numeric strings. Grouping by name and route returns one row per stop name and route
        // pair, and SQLite takes the remaining columns from one row of each group.
        try {
            // An empty match, for example when no stop lies inside the box, returns an empty list.
            if (cursor.moveToFirst()) {

                for (int i = 0; i < cursor.getCount(); i++) {
                    Map<String, Object> item = new HashMap<String, Object>();
                    // The same column names are read back from the grouped rows, so each map
                    // carries the keys that saveNearestStops wrote.
                    item.put(ID_NEARESTSTOP, cursor.getString(cursor.getColumnIndex(ID_NEARESTSTOP)));
                    item.put(ROUTE_ID, cursor.getString(cursor.getColumnIndex(ROUTE_ID)));
                    item.put(NAME_ZA, cursor.getString(cursor.getColumnIndex(NAME_ZA)));
                    item.put(SEQ_NO_NEARESTSTOP, cursor.getString(cursor.getColumnIndex(SEQ_NO_NEARESTSTOP)));
                    item.put(PGP, cursor.getString(cursor.getColumnIndex(PGP)));
                    item.put(TERMINAL, cursor.getString(cursor.getColumnIndex(TERMINAL)));
                    item.put(DISTRICT_ID, cursor.getString(cursor.getColumnIndex(DISTRICT_ID)));
                    item.put(GOBACK_NEARESTSTOP, cursor.getString(cursor.getColumnIndex(GOBACK_NEARESTSTOP)));
                    item.put(LATITUDE, cursor.getString(cursor.getColumnIndex(LATITUDE)));
                    item.put(LONGITUDE, cursor.getString(cursor.getColumnIndex(LONGITUDE)));
                    item.put(EXT_VOICE_NO_NEARESTSTOP, cursor.getString(cursor.getColumnIndex(EXT_VOICE_NO_NEARESTSTOP)));

                    // 將上面的結果加到result中
                    result.add(item);
                    // 往下一個位置前進
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // 發生例外時回傳目前已讀取的資料
            return result;
        } finally {
            // The finally block runs before the return in the catch too, so a partial result still
            // closes the cursor and the database.
            if (cursor != null) {
                // Close the cursor
                cursor.close();
            }
            // Close the db
            db.close();
            // 釋放資料庫
            SQLiteDatabase.releaseMemory();
        }
        return result;
    }
    
    /**
     * Returns the ID from the first KSBUS_RELATED row whose routeId matches, or an empty string
     * when nothing matches or the query fails. The route id is bound as a query argument rather
     * than pasted into the SQL text.
     */
    public final String findRelatedId(String routeId) {

        // 設定return變數
        String result = "";

        // 開啟資料庫
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Only the one ID column is requested, and any further matching rows are ignored after
        // moveToFirst.
        Cursor cursor = db.query("KSBUS_RELATED", new String[] {ID_KSBUS_RELATED}, ROUTE_ID + "=? ", new String[]{routeId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor
                        .getColumnIndex(ID_KSBUS_RELATED));
            }
        } catch (Exception e) {
            // 查詢失敗時回傳空字串
            result = "";
        } finally{
        	// Closes in finally so the single-value lookup never leaves the cursor or the database
        	// open.
        	if(cursor!=null){
        		cursor.close();
        	}
        	db.close();
        	SQLiteDatabase.releaseMemory();
        }
        return result;
    }

    
}
