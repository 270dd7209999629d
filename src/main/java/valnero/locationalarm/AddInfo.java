/*
 * Holds one alarm place's runtime state (target location, alarm distances, ring and vibration
 * options) and smooths incoming distance readings. RealDistantAdd takes each new distance with its
 * elapsed seconds and returns the accepted distance, holding back a sudden jump until a following
 * reading agrees with it.
 */
package valnero.locationalarm;

import android.location.Location;

public class AddInfo {
	public  boolean IndividualSetting , bool_ringtone , bool_vibration , vibrationDone;
	public int ReservedAlarmDistance , AlarmDistance ,Volume;
	public Location disLoc = null;
	public String ID , RingUri;
	public float distant , real_distant = -1;
	private  int successCount =0;
	private final float MaxSpeed_KMH = 120; 
	/**
	 * Jump threshold in metres per second: 120 km/h is 33.33 m/s. RealDistantAdd raises it after
	 * repeated jumps and restores it after three clearly slower readings.
	 */
	private float meter_per_sec = (MaxSpeed_KMH*1000/3600), meter_per_sec_default = meter_per_sec;
	private float distant_e;
	
	@Override
	public String toString() {
		return "\ndisLoc="+disLoc+"\ndistant="+distant+"\nreal_distant"+
	 real_distant+"\nID="+ID+"\nReservedAlarmDistance="+ReservedAlarmDistance+"\nAlarmDistance="+AlarmDistance+
	 "\nvibrationDone="+vibrationDone;
	}

	public void Destroy(){ disLoc = null;distant = -1f;}

	/**
	 * Example at the default threshold: with 1000 m accepted, 800 m after 2 s is 100 m/s, so 800
	 * is held and 1000 returned. A next 790 m after 2 s is 5 m/s from 800, so 790 is accepted and
	 * returned.
	 */
	public float RealDistantAdd(float d,float time){

		// -1 means no reading yet; a time of 0 would divide by zero in abs_distant, so both cases
		// just take d.
		if(real_distant == -1f || time == 0f){
			distant_e = -1f;
			real_distant = d;
			successCount = 0;
			meter_per_sec = meter_per_sec_default;
		}
		else{
			float a_d = abs_distant(real_distant,d,time);//초당 거리 변화량, MAX 보다 큰지 여부
			if(!(a_d > meter_per_sec && d < 2000 && time < 5)){//정상 속도이거나 원거리 또는 time-out인 경우 그대로 반영
				if(meter_per_sec != meter_per_sec_default){
					if(meter_per_sec - a_d >= 4){
						successCount += 1;
						if(successCount >= 3){
							meter_per_sec = meter_per_sec_default;successCount = 0;
						}
					}else successCount = 0;
				}
				real_distant = d;
				distant_e = -1f;
			}
			else if(distant_e != -1f){
				if(abs_distant(distant_e,d,time) <= meter_per_sec){
					real_distant = d;distant_e = -1f;
				}
				else { meter_per_sec += 3.6f; distant_e = d;}
			}else { distant_e = d; successCount = 0; }
		}
		return real_distant;
	}
	
	private float abs_distant(float a,float b,float time){
		float distant = a - b;
		if(distant < 0) distant *= -1;//음수 보정
        return (distant/time);
	}
}
