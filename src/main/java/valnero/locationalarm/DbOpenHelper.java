/*
 * Wraps the SQLite database "locationInfo.db", kept in the app's external files directory, with
 * one locationInfo row per alarm place keyed by the text dataID. open() must succeed first, since
 * it sets the static mDB that every other method uses; close() closes it. Rows are added,
 * overwritten, checked and removed by dataID, and getAllColumns returns every row.
 */
package valnero.locationalarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper {

    /**
     * Static and shared by all instances, so the last successful open() decides which connection
     * every instance uses. Before any open() it is null and every method throws.
     */
    public static  SQLiteDatabase mDB;
    private Context mCtx;
    private DatabaseHelper mDBHelper;
    /**
     * Version 2; a version-1 file is brought up to date in onUpgrade.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "locationInfo.db";

    private class DatabaseHelper extends SQLiteOpenHelper {
        // 생성자
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // 최초 DB를 만들때 한번만 호출된다.
            db.execSQL("create table locationInfo(_id integer primary key autoincrement, " +
                    "dataID text not null , name text not null , status int , Long double , lat double "
                    + ", ReserveAlarmDistance int , AlarmDistance int , IndividualSetting int "
                   + ", RingTone text no null , RingVolume int , RingEnable int , VibrationEnable int );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // 버전이 올라갔을 때 호출된다.
            if(oldVersion == 1){
                try{
                    db.beginTransaction();
                    db.execSQL("ALTER TABLE locationInfo ADD COLUMN IndividualSetting Integer DEFAULT 0");
                    db.execSQL("ALTER TABLE locationInfo ADD COLUMN RingTone text DEFAULT ''");
                    db.execSQL("ALTER TABLE locationInfo ADD COLUMN RingVolume Integer DEFAULT 0");
                    db.execSQL("ALTER TABLE locationInfo ADD COLUMN RingEnable Integer DEFAULT 0");
                    db.execSQL("ALTER TABLE locationInfo ADD COLUMN VibrationEnable Integer DEFAULT 0");
                    // Marked successful only after all five ALTER statements succeed; the finally
                    // block always ends the transaction, which rolls back when it was not marked.
                    db.setTransactionSuccessful();
                }catch (IllegalStateException e){
                }finally {
                    db.endTransaction();
                }
            }
        }
    }

    public DbOpenHelper(Context context){ mCtx = context;}

    /**
     * Returns this on success and null on any failure, so callers must check the result before
     * using the other methods.
     */
    public DbOpenHelper open() throws SQLException{
        DbOpenHelper result = null;
        try {
            // Passing a full path as the name places the file in external storage;
            // getExternalFilesDir can return null when that storage is unavailable, and the
            // resulting NullPointerException is caught below.
            mDBHelper = new DatabaseHelper(mCtx, mCtx.getExternalFilesDir(null).getPath()+"/"+DATABASE_NAME, null, DATABASE_VERSION);
            mDB = mDBHelper.getWritableDatabase();
            result = this;
        }catch (NullPointerException e){ //NoExternalMemory Sd카드없음
            e.printStackTrace();
        }catch (Exception e ){
            e.printStackTrace();
        }catch (Error err){
        }
        return result;
    }

    /**
     * Closes the shared static connection, which affects every instance.
     */
    public void close(){ mDB.close(); }

    // Insert DB
    public long insertColumn(String dataID, String name, int status, double Long, double lat
                            , int ReserveAlarmDistance, int AlarmDistance, int IndividualSetting, String RingTone
                            , int RingVolume, int RingEnable, int VibrationEnable){
        // Each parameter goes to the column of the same name, and duplicate dataIDs are not
        // checked here. SQLiteDatabase.insert returns the new row id, or -1 on failure.
        ContentValues values = new ContentValues();
        values.put("dataID",dataID);
        values.put("name", name);
        values.put("status", status);
        values.put("Long", Long);
        values.put("lat", lat);
        values.put("ReserveAlarmDistance", ReserveAlarmDistance);
        values.put("AlarmDistance", AlarmDistance);
        values.put("IndividualSetting", IndividualSetting);
        values.put("RingTone", RingTone);
        values.put("RingVolume", RingVolume);
        values.put("RingEnable", RingEnable);
        values.put("VibrationEnable", VibrationEnable);
        return mDB.insert("locationInfo", null, values);
    }

    // update DB
    public boolean updateColumn(String dataID, String name, int status, double Long , double lat
                                , int ReserveAlarmDistance, int AlarmDistance, int IndividualSetting, String RingTone
                                , int RingVolume, int RingEnable, int VibrationEnable){
        // Overwrites every column of the rows whose dataID matches, including dataID with the same
        // value. Returns true only if at least one row changed, so an unknown dataID gives false.
        ContentValues values = new ContentValues();
        values.put("dataID",dataID);
        values.put("name", name);
        values.put("status", status);
        values.put("Long", Long);
        values.put("lat", lat);
        values.put("ReserveAlarmDistance", ReserveAlarmDistance);
        values.put("AlarmDistance", AlarmDistance);
        values.put("IndividualSetting", IndividualSetting);
        values.put("RingTone", RingTone);
        values.put("RingVolume", RingVolume);
        values.put("RingEnable", RingEnable);
        values.put("VibrationEnable", VibrationEnable);
        return mDB.update("locationInfo", values, "dataID=?", new String[]{String.valueOf(dataID)})>0;
    }

    // DELETE All
    public boolean deleteAll() {
        // On an already empty table this deletes nothing and returns false.
        return mDB.delete("locationInfo", null, null) > 0;
    }

    // Select ALL
    public Cursor getAllColumns() {
        // Returns all columns of all rows in storage order; the caller owns the cursor and must
        // close it.
        return mDB.query("locationInfo", null, null, null, null
                , null, null);
    }

    // 상용 쿼리  SELECT 문 사용
    public boolean existCheck(String Id){
        // Counts the matching rows and closes the cursor itself, so nothing is left open.
        Cursor cur = mDB.rawQuery("select * from locationInfo where dataID=?", new String[]{String.valueOf(Id)});
        if(cur != null) {
            int count = cur.getCount();
            cur.close();
            return count > 0;
        }
        else return false;
    }

    //dataID delete
    public boolean deleteColumn(String id) {
        //dataID를 이용해서 컬럼 삭제
        return mDB.delete("locationInfo", "dataID=?", new String[]{String.valueOf(id)}) > 0;
    }

}
