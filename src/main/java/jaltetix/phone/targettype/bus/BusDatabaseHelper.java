package jaltetix.phone.targettype.bus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 公車資料庫，四個資料表:
 * KaohsiungBusSTOP (路線), KaohsiungBusEstimateTime (到站時間),
 * KaohsiungBusnearestSTOP (站牌與座標), KSBUS_RELATED (站牌的 routeId 對應路線 ID)。
 */
public final class BusDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "KaohsiungBus.db";
	private static final int DATABASE_VERSION = 1;

	public BusDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE KaohsiungBusSTOP (" + StopRepository.ID + " TEXT, "
				+ StopRepository.PROVIDER_ID + " TEXT, " + StopRepository.NAME_ZH + " TEXT, "
				+ StopRepository.GXCODE + " TEXT, " + StopRepository.DDESC + " TEXT, "
				+ StopRepository.DEPARTURE_ZH + " TEXT, " + StopRepository.DESTINATION_ZH + " TEXT)");
		db.execSQL("CREATE TABLE KaohsiungBusEstimateTime (" + StopRepository.ID_ + " TEXT, "
				+ StopRepository.STOP_ID + " TEXT, " + StopRepository.SID + " TEXT, "
				+ StopRepository.STOP_NAME + " TEXT, " + StopRepository.GO_BACK + " TEXT, "
				+ StopRepository.SEQ_NO + " TEXT, " + StopRepository.VALUE + " TEXT, "
				+ StopRepository.COME_TIME + " TEXT, " + StopRepository.IVRNO + " TEXT, "
				+ StopRepository.CAR_ID + " TEXT, " + StopRepository.EXT_VOICE_NO + " TEXT)");
		db.execSQL("CREATE TABLE KaohsiungBusnearestSTOP (" + StopRepository.ID_NEARESTSTOP + " TEXT, "
				+ StopRepository.ROUTE_ID + " TEXT, " + StopRepository.NAME_ZA + " TEXT, "
				+ StopRepository.SEQ_NO_NEARESTSTOP + " TEXT, " + StopRepository.PGP + " TEXT, "
				+ StopRepository.TERMINAL + " TEXT, " + StopRepository.DISTRICT_ID + " TEXT, "
				+ StopRepository.GOBACK_NEARESTSTOP + " TEXT, " + StopRepository.LATITUDE + " REAL, "
				+ StopRepository.LONGITUDE + " REAL, " + StopRepository.EXT_VOICE_NO_NEARESTSTOP + " TEXT)");
		db.execSQL("CREATE TABLE KSBUS_RELATED (" + StopRepository.ID_KSBUS_RELATED + " TEXT, "
				+ StopRepository.ROUTE_ID + " TEXT)");
	}

	/**
	 * BusStopFragment calls this after it has saved the downloaded stops and routes: the relation
	 * table is built again from them, each route's nameZh (what a stop carries as routeId) giving
	 * that route's ID, which the arrival-time API takes.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DELETE FROM KSBUS_RELATED");
		db.execSQL("INSERT INTO KSBUS_RELATED (" + StopRepository.ID_KSBUS_RELATED + ", " + StopRepository.ROUTE_ID
				+ ") SELECT " + StopRepository.ID + ", " + StopRepository.NAME_ZH + " FROM KaohsiungBusSTOP");
	}
}
