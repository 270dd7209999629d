/*
 * Stores schedule_info records in an SQLite file under the app's external files directory and
 * moves them to and from a schedule_adapter. UpdateDB loads every row into the adapter. SaveDB
 * updates or inserts one item by its dataID, and DeleteDB and deleteAll remove rows. Each of these
 * builds a fresh helper, opens it, works through the static mDB connection and closes it. The
 * lower-level insert, update, query and delete methods therefore need an open() beforehand. Days
 * are packed into a seven-bit integer and item names into one comma-joined string.
 */
package valnero.locationalarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Schedule_DB_Helper{
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "scheduleInfo.db";
    /**
     * Static, so every instance's low-level methods act on the connection most recently opened by
     * any instance.
     */
    public static SQLiteDatabase mDB;
    private DatabaseHelper mDBHelper;
    private Context mCtx = null;
    private Schedule_DB_Helper mDbOpenHelper = null;
    private Cursor mCursor = null;


    public Schedule_DB_Helper(Context context) {
        this.mCtx = context;
    }

    // 반복알람 클래스를 초기에 데이터 입력시킨다.
    public boolean UpdateDB(Context context, schedule_adapter adapter)
    {
        // A failed open returns false and leaves the adapter's list as it was.
        mDbOpenHelper = new Schedule_DB_Helper(context);
        if(mDbOpenHelper.open() == null)
        {
            return false;
        }
        else {
            mCursor = mDbOpenHelper.getAllColumns();
            // Clearing first makes the adapter mirror the table; rows are appended in query order,
            // which has no ORDER BY.
            adapter.m_list.clear();
            String item_one_line;
            String[] items;
            boolean[] week;
            while (mCursor.moveToNext()) {
                schedule_info info = new schedule_info();
                info.Name = mCursor.getString(mCursor.getColumnIndex("name"));
                info.Status = (mCursor.getInt(mCursor.getColumnIndex("status")) == 1);
                info.Hour = mCursor.getInt(mCursor.getColumnIndex("hour"));
                info.Minute = mCursor.getInt(mCursor.getColumnIndex("minute"));

                week = new boolean[7];
                int DB_Week = mCursor.getInt(mCursor.getColumnIndex("week"));

                // Bit i becomes week[i]. Example: 5 (binary 101) sets week[0] and week[2], read by
                // RestartReceiver as Sunday and Tuesday.
                for (int i = 0; i < 7; i++) {
                    if (((DB_Week >> i) & 1) == 1) {
                        week[i] = true;
                    } else week[i] = false;
                }

                info.Week = week;
                item_one_line = mCursor.getString(mCursor.getColumnIndex("item"));
                info.ItemCount = mCursor.getInt(mCursor.getColumnIndex("count"));
                info.ID = mCursor.getString(mCursor.getColumnIndex("dataID"));
                info.db_id = mCursor.getInt(mCursor.getColumnIndex("_id"));

                // The round trip holds only for item names without commas; an empty stored string
                // yields a one-element array, while ItemCount is read separately.
                items = item_one_line.split(",");
                info.Item = items;
                adapter.add(info);
            }

            mCursor.close();
            mDbOpenHelper.close();
            return true;
        }
    }

    // 스케줄 클래스에서 초기 수정 및 추가
    public void SaveDB(Context context, int position, schedule_adapter adapter)
    {
        // Upsert keyed on dataID: an existing row with the ID is updated, otherwise a new row is
        // inserted. Nothing is written when the database cannot be opened.
        mDbOpenHelper = new Schedule_DB_Helper(context);
        if(mDbOpenHelper.open() == null) return;
        int Is_Status = 0;

        // Status is stored as 1 or 0, matching the == 1 decode in UpdateDB.
        if(adapter.getItem(position).Status) {
            Is_Status = 1;
        }

        if(mDbOpenHelper.existCheck(adapter.getItem(position).ID)) {
            mDbOpenHelper.updateColumn(adapter.getItem(position).ID, adapter.getItem(position).Name, Is_Status, adapter.getItem(position).Hour, adapter.getItem(position).Minute,
                    adapter.getItem(position).Week, adapter.getItem(position).Item, adapter.getItem(position).ItemCount);
        } else {
            mDbOpenHelper.insertColumn(adapter.getItem(position).ID, adapter.getItem(position).Name, Is_Status, adapter.getItem(position).Hour, adapter.getItem(position).Minute,
                    adapter.getItem(position).Week, adapter.getItem(position).Item, adapter.getItem(position).ItemCount);
        }

        mDbOpenHelper.close();
    }

    // 반복알람 클래스 삭제 및 데이터 수정시
    public void DeleteDB(Context context, int position, schedule_adapter adapter)
    {
        // Rows are matched by dataID, not by the _id primary key.
        mDbOpenHelper = new Schedule_DB_Helper(context);
        if(mDbOpenHelper.open() == null) return;
        mDbOpenHelper.deleteColumn(adapter.getItem(position).ID); // 기존의 자료 삭제
        mDbOpenHelper.close();
    }

    public Schedule_DB_Helper open() throws SQLException {
        try {
            // The database lives at an absolute path, so SQLiteOpenHelper opens that file
            // directly. getExternalFilesDir can return null when external storage is unavailable;
            // that NullPointerException is caught and open returns null, which callers treat as
            // failure.
            mDBHelper = new DatabaseHelper(mCtx, mCtx.getExternalFilesDir(null).getPath() + "/" + DATABASE_NAME, null, DATABASE_VERSION);
            mDB = mDBHelper.getWritableDatabase();
            return this;
        } catch(NullPointerException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } catch(Error e) {
            // 열기 실패 시 null 반환
        }
        return null;
    }

    public void close() {
        // Closes the static connection, so it must follow a successful open.
        mDB.close();
    }

    // db생성
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * onCreate runs only when the file does not exist yet, creating the table from
         * Schedule_DataBase.
         */
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                    Schedule_DataBase.CreateDB._CREATE);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // 데이터 삽입
    private ContentValues ValueCreate(String ID, String Name, int Status, int Hour, int Minute, boolean[] Week, String[] Item, int ItemCount){ // 데이터를 삽입하기 위한 ContentValues
        // Example: Sunday and Tuesday true gives 1 | 4 = 5; Week must hold at least seven entries.
        int week = 0;
        for(int i = 0; i < 7; i++) {
            if(Week[i]) {
                week |= 1 << i;
            }
        }

        String Item_OneLine = "";

        // Joins the first ItemCount items with commas and no trailing comma. Example:
        // ["A","B","C"] with ItemCount 2 gives "A,B"; ItemCount 0 gives "".
        for(int i = 0; i < ItemCount; i++) {
            if(i == ItemCount-1) {
                Item_OneLine += Item[i];
            }
            else {
                Item_OneLine += Item[i] + ",";
            }
        }

        ContentValues Values = new ContentValues();
        Values.put(Schedule_DataBase.CreateDB.DATAID, ID);
        Values.put(Schedule_DataBase.CreateDB.NAME, Name);
        Values.put(Schedule_DataBase.CreateDB.STATUS, Status);
        Values.put(Schedule_DataBase.CreateDB.HOUR, Hour);
        Values.put(Schedule_DataBase.CreateDB.MINUTE, Minute);
        Values.put(Schedule_DataBase.CreateDB.WEEK, week);
        Values.put(Schedule_DataBase.CreateDB.ITEM, Item_OneLine);
        Values.put(Schedule_DataBase.CreateDB.COUNT, ItemCount);
        return Values;
    }

    public long insertColumn(String ID, String Name, int Status, int Hour, int Minute, boolean[] Week, String[] Item, int ItemCount){ // 넘어온 값으로 ContentValues를 만들어 삽입한다.
        ContentValues Values = ValueCreate(ID, Name, Status, Hour, Minute, Week, Item, ItemCount);
        // Returns the new row id, or -1 when the insert fails.
        return mDB.insert(Schedule_DataBase.CreateDB._TABLENAME, null, Values);
    }

    public boolean updateColumn(String ID, String Name, int Status, int Hour, int Minute, boolean[] Week, String[] Item, int ItemCount){ // 받아온 키값을 와 데이터내용으로 데이터 수정
        ContentValues Values = ValueCreate(ID, Name, Status, Hour, Minute, Week, Item, ItemCount);
        // True only when at least one row has this dataID.
        return mDB.update(Schedule_DataBase.CreateDB._TABLENAME, Values, Schedule_DataBase.CreateDB.DATAID + "=?", new String[]{ID}) > 0;
    }

    public boolean deleteAll(Context context)
    {
        mDbOpenHelper = new Schedule_DB_Helper(context);
        if(mDbOpenHelper.open() == null) return false;
        // A null where clause removes every row; the result is false when the table was already
        // empty.
        boolean result = mDB.delete(Schedule_DataBase.CreateDB._TABLENAME, null, null) > 0;
        mDbOpenHelper.close();
        return result;
    }

    public Cursor getAllColumns() {
        // All rows and columns in no set order; the caller must close the cursor.
        return mDB.query(Schedule_DataBase.CreateDB._TABLENAME, null, null, null, null, null, null);
    }

    // select로 중복검사(dataID컬럼)
    public boolean existCheck(String ID) {
        Cursor mCursor = mDB.rawQuery("select * from " + Schedule_DataBase.CreateDB._TABLENAME +
                " where " + Schedule_DataBase.CreateDB.DATAID + "=?", new String[]{ID});
        // The cursor is closed on both paths, and any matching row counts as existing.
        if(mCursor != null && mCursor.getCount()> 0) {
            mCursor.close();
            return true;
        }
        if(mCursor != null) mCursor.close();
        return false;
    }

    public boolean deleteColumn(String ID){ // 데이터 삭제
        return mDB.delete(Schedule_DataBase.CreateDB._TABLENAME, Schedule_DataBase.CreateDB.DATAID + "=?", new String[]{ID}) > 0;
    }
}
