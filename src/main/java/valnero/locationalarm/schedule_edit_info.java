/*
 * Holds one editable list entry: a display Name and an on/off Status that the adapter toggles.
 */
package valnero.locationalarm;

public class schedule_edit_info {
	
	public String Name;
	public boolean Status;
	
	public schedule_edit_info(){
		Name = null;
		Status = false;
	}
	
	public schedule_edit_info(String name, boolean status){
		Name = name;
		Status = status;
	}
}
