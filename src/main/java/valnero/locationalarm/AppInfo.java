/*
 * Serializable record of a named place with its coordinates and an on/off status.
 */
package valnero.locationalarm;

import java.io.Serializable;

public class AppInfo implements Serializable {
	 public String Name;
	 public double Long,Lat;
	 public boolean Status;
	 /**
	  * Clears the name and status but keeps the coordinates.
	  */
	 public void Destroy(){Name = null;Status = false;}
	 @Override
	public String toString() {
		return "\nName="+Name+"\nStatus="+Status+"\nLong="+Long+"\nLat="+Lat;
	}
}
