/*
 * Holds one schedule: its name, an on/off flag, the time of day, per-day Week flags, an Item array
 * with its count, a string ID and a db_id.
 */
package valnero.locationalarm;

public class schedule_info {
	
	public String Name;
	public boolean Status;
	public int Hour;
	public int Minute;
	public boolean[] Week;
	public String[] Item;
	public int ItemCount;
	public String ID;
	public int db_id;
	
	public schedule_info(){
		Name = null;
		Status = false;
		Hour = 0;
		Minute = 0;
		Week = null;
		Item = null;
		ItemCount = 0;
		ID = null;
		db_id = 0;
	}
	
	/**
	 * db_id is not set here, so it keeps Java's default of 0, while Week and Item stay null.
	 */
	public schedule_info(String name, boolean status){
		Name = name;
		Status = status;
		Hour = 0;
		Minute = 0;
		Week = null;
		Item = null;
		ItemCount = 0;
		ID = null;
	}
	
	public schedule_info(String name, boolean status, int hour, int minute, boolean[] week, String[] item, int item_count){
		Name = name;
		Status = status;
		Hour = hour;
		Minute = minute;
		Week = week;
		Item = item;
		ItemCount = item_count;
		ID = null;
	}
}
