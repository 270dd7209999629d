/*
 * Defines the Schedule_info table's column names and its create statement. _ID comes from
 * BaseColumns as an autoincrement primary key, while dataID is the key the helper searches by; it
 * is not declared unique, so uniqueness rests on SaveDB's existence check.
 */
package valnero.locationalarm;

import android.provider.BaseColumns;

public class Schedule_DataBase {
    // 데이터 베이스 정의
    public static final class CreateDB implements BaseColumns{
        public static final String DATAID = "dataID";                   // 관리 데이터 ID
        public static final String NAME = "name";                       // 스케줄 이름
        public static final String STATUS = "status";                   // 스케줄 상태(on,off)
        public static final String HOUR = "hour";
        public static final String MINUTE = "minute";
        public static final String WEEK = "week";
        public static final String ITEM = "item";
        public static final String COUNT = "count";

        public static final String _TABLENAME = "Schedule_info";
        /**
         * Runs only when the database file is first created, so editing it does not change tables
         * in files that already exist.
         */
        public static final String _CREATE =
                "create table "+ _TABLENAME +"("
                        +_ID+" integer primary key autoincrement, "
                        +DATAID+" text not null , "
                        +NAME+" text not null , "
                        +STATUS+" int , "
                        +HOUR+" int , "
                        +MINUTE+" int , "
                        +WEEK+" int , "
                        +ITEM+" text not null , "
                        +COUNT+" int);";
    }
}
