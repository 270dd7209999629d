package valnero.locationalarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

/**
 * A place's own alert settings, opened from MapsActivity. The ringtone list and its preview are
 * Setting_RingTone_Activity's; beside them come the ringtone and vibration check boxes and the
 * volume seek bar. Confirm returns result 1 with the four values, back or cancel returns none.
 */
public class IndividualLocationSetting extends Setting_RingTone_Activity {
    private CheckBox chk_ringtone, chk_vibration;

    @Override
    public void setContentView(int layoutResID) {
        // The ringtone screen's layout is included in this screen's own.
        super.setContentView(R.layout.activity_individual_setting);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The place's ringtone, when it has one, replaces the global one the list started with.
        String ringtone = intent.getStringExtra("Ringtone");
        int index = (ringtone == null) ? -1 : ringArray.indexOf(ringtone);
        if (index != -1) {
            RingUri = ringtone;
            seleted_ringtone.setText(adapter.getItem(index));
            adapter.setInitSelection(index);
            adapter.notifyDataSetChanged();
        }

        chk_ringtone = findViewById(R.id.check_ringtone);
        chk_vibration = findViewById(R.id.check_vibration);
        chk_ringtone.setChecked(intent.getBooleanExtra("RingtoneEnable", false));
        chk_vibration.setChecked(intent.getBooleanExtra("vibrationEnable", false));

        Setting_Volume = intent.getIntExtra("Volume", 0);
        SeekBar volume = findViewById(R.id.seekBar_Volume);
        volume.setMax(am.getStreamMaxVolume(StreamType));
        volume.setProgress(Setting_Volume);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Previews the ringtone at the new volume.
                Setting_Volume = progress;
                if (isPlay) am.setStreamVolume(StreamType, Setting_Volume, 0);
                else PlayRingtone();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (isPlay) StopRintone();
        if (v.getId() == R.id.confirm) {
            Intent result = new Intent();
            result.putExtra("Ringtone", RingUri);
            result.putExtra("Volume", Setting_Volume);
            result.putExtra("RingtoneEnable", chk_ringtone.isChecked());
            result.putExtra("vibrationEnable", chk_vibration.isChecked());
            setResult(1, result);
        }
        finish();
    }
}
