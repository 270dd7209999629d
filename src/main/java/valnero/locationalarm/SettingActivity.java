/*
 * A settings screen for alarm behavior: switches for ringtone, vibration, notification and
 * vibration when a schedule starts, a maximum moving time, a ringtone choice and a preview volume.
 * onCreate loads each value through MainActivity's preference helpers and fills the ringtone
 * titles into the adapter and their URIs into ringArray at matching indices. MyHandler treats each
 * message's what as a list index, selects that ringtone and plays a preview, and moving the seek
 * bar starts a preview or changes its volume. PlayRingtone and StopRintone share mAudio, isPlay
 * and InitVolume so the stream volume is put back when a preview stops. The volume is saved on
 * every change; everything else is saved only by confirm.
 */
package valnero.locationalarm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class SettingActivity extends AppCompatActivity {

    /**
     * Each checkbox has a listener that copies its state into the matching flag below.
     */
    private CheckBox chk_vibration, chk_ringtone, chk_notification,chk_ScheduleVibration;

    /**
     * Working copies of the four switches, written to preferences only when confirm passes its
     * checks.
     */
    private boolean bool_vibration, bool_ringtone, bool_notification,bool_ScheduleVibration;

    private TextView seleted_ringtone,seleted_ringtone_title;
    private AudioManager am = null;
    private MediaPlayer mAudio = null;
    /**
     * Set only after a preview has started, so it also means mAudio is non-null; StopRintone
     * clears it.
     */
    private boolean isPlay = false;
    /**
     * Set to the music stream in onCreate; used for the seek bar range, volume changes, audio
     * focus and playback.
     */
    private int StreamType = 0;

    /**
     * Setting_Volume is the chosen preview volume, saved as a string. InitVolume first holds the
     * saved value and is then overwritten by PlayRingtone with the device's volume, which is
     * restored when the preview stops.
     */
    private int Setting_Volume = 0,InitVolume = 0;
    private SeekBar Volume;

    private RingtoneManager rm = null;
    /**
     * A ringtone path built as the cursor's URI column, a slash and its ID, the same form stored
     * in ringArray and in preferences.
     */
    private String RingUri = null;
    private Cursor cur = null;
    private ringtone_adapter adapter = null;
    /**
     * Parallel to the adapter's titles: entry i is the path of title i.
     */
    private ArrayList<String> ringArray = null;
    /**
     * Passed when requesting and abandoning audio focus; focus changes are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

    private EditText edittext_MaxMoingTime = null;

    private Handler MainHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        chk_vibration       = findViewById(R.id.check_vibration);
        chk_ringtone        = findViewById(R.id.check_ringtone);
        chk_notification    = findViewById(R.id.check_notice);
        seleted_ringtone    = findViewById(R.id.Selected_ringtone);
        seleted_ringtone_title    = findViewById(R.id.Selected_ringtone_title);
        edittext_MaxMoingTime = findViewById(R.id.EditText_MaxMovingTime);
        chk_ScheduleVibration = findViewById(R.id.check_Schedule_vibration);

        adapter = new ringtone_adapter(SettingActivity.this, R.layout.ringtone_item, MainHandler);

        ringArray = new ArrayList<>();
        seleted_ringtone_title.setText(getResources().getString(R.string.Ringtone) + " : ");

        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };

        int MaxMovingTime = MainActivity.getPreferencesInt(SettingActivity.this, "Setting", "MaxMovingTime");
        // -1 is treated as no stored value and replaced by 3.
        if(MaxMovingTime == -1){MaxMovingTime = 3;}
        edittext_MaxMoingTime.setText(String.valueOf(MaxMovingTime));

        StreamType = AudioManager.STREAM_MUSIC;
        Volume = findViewById(R.id.seekBar_Volume);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The seek bar runs from 0 to the stream's maximum, so its progress can be passed straight
        // to setStreamVolume.
        Volume.setMax(am.getStreamMaxVolume(StreamType));

        rm = new RingtoneManager(SettingActivity.this);

        if(cur != null){cur.close();}
        cur = rm.getCursor();
        // A device without ringtones leaves the list empty.
        while(cur.moveToNext()){
            String id = cur.getString(0);
            String title = cur.getString(1);
            // RingtoneManager's cursor holds the ID in column 0, the title in column 1 and the
            // base URI in column 2; a base B and ID 12 give the path "B/12".
            String path = cur.getString(2) + "/"+id;
            adapter.add(title);
            ringArray.add(path);
        }

        GetRingToneTitle();

        String SeekBarValue = MainActivity.getPreferencesString(SettingActivity.this, "Setting", "Volume");
        // An empty string means no volume was saved, and 0 is used.
        if(SeekBarValue.compareTo("") == 0)
        {InitVolume = 0;}
        else
        {InitVolume = Integer.valueOf(SeekBarValue);}

        Setting_Volume = InitVolume;
        // The progress is set before the listener is attached, so loading the saved value neither
        // starts a preview nor saves it again.
        Volume.setProgress(Setting_Volume);
        Volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Setting_Volume = progress;
                // The first movement starts a preview at the new volume; while one is playing,
                // later movements only change the stream volume.
                if(isPlay)
                {am.setStreamVolume(StreamType, Setting_Volume, 0);}
                else
                {PlayRingtone();}
                // Saved on every movement, so the volume persists even if the screen is left
                // without confirming.
                MainActivity.savePreferences(getApplicationContext(), "Setting", "Volume",String.valueOf(Setting_Volume));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        String RingEnable = MainActivity.getPreferencesString(SettingActivity.this, "Setting", "RingtoneEnable");
        // Only the exact string "true" turns a switch on; an empty or any other value leaves it
        // off.
        if( RingEnable.compareTo("true") == 0){bool_ringtone = true;}
        else {bool_ringtone = false;}
        String VibrationEnable = MainActivity.getPreferencesString(SettingActivity.this, "Setting", "vibrationEnable");
        if( VibrationEnable.compareTo("true") == 0){bool_vibration = true;}
        else {bool_vibration = false;}

        String VibrationTemp = MainActivity.getPreferencesString(SettingActivity.this, "Setting", "ScheduleStartVibrationEnable");
        // The reverse rule: schedule vibration is on unless the stored value is exactly "false".
        if(VibrationTemp.compareTo("false") == 0){bool_ScheduleVibration = false;}
        else {bool_ScheduleVibration = true;}

        String NoticeEnable = MainActivity.getPreferencesString(SettingActivity.this, "Setting", "Notification");
        if( NoticeEnable.compareTo("true") == 0){bool_notification = true;}
        else {bool_notification = false;}

        chk_ringtone.setChecked(bool_ringtone);
        chk_vibration.setChecked(bool_vibration);
        chk_notification.setChecked(bool_notification);
        chk_ScheduleVibration.setChecked(bool_ScheduleVibration);
        chk_ringtone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bool_ringtone = isChecked;
            }
        });
        chk_vibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bool_vibration = isChecked;
            }
        });
        chk_ScheduleVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bool_ScheduleVibration = b;
            }
        });
        chk_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bool_notification = isChecked;
            }
        });
    }

    /**
     * With no saved ringtone, the first list entry, if any, is shown and selected. A saved URI not
     * in the list leaves the label unchanged but keeps RingUri.
     */
    protected void GetRingToneTitle()
    {
        RingUri = MainActivity.getPreferencesString(SettingActivity.this, "Setting", "Ringtone");
        if(RingUri.compareTo("") != 0)
        {
            for(int i=0; i<ringArray.size(); i++)
            {
                if(ringArray.get(i).compareTo(RingUri) == 0)
                {
                    seleted_ringtone.setText(adapter.getItem(i));
                    break;
                }
            }
        }
        else if(!ringArray.isEmpty())
        {
            seleted_ringtone.setText(adapter.getItem(0));
            RingUri = ringArray.get(0);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(cur != null){cur.close();}
        if(isPlay){StopRintone();}
        if(mAudio != null){mAudio.release();}
    }

    /**
     * Saves the current stream volume in InitVolume so StopRintone can restore it, then plays the
     * chosen ringtone on a loop at Setting_Volume. Playback only starts if transient audio focus
     * is granted. A failure is logged and gives back the volume and the focus. The last preview's
     * player is released first.
     */
    public void PlayRingtone()
    {
        try {
            if(mAudio != null){mAudio.release();}
            mAudio = new MediaPlayer();
            // With a null RingUri the new player is left idle and nothing plays.
            if(RingUri != null)
            {
                InitVolume = am.getStreamVolume(StreamType);

                int result = am.requestAudioFocus(audioFocusListener, StreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    am.setStreamVolume(StreamType, Setting_Volume, 0);
                    Uri  myUri =  Uri.parse(RingUri);
                    mAudio.setDataSource(this, myUri);
                    mAudio.setAudioStreamType(StreamType);
                    mAudio.setLooping(true);
                    mAudio.prepare();
                    mAudio.start();

                    isPlay = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            am.setStreamVolume(StreamType, InitVolume, 0);
            am.abandonAudioFocus(audioFocusListener);
        }
    }
    /**
     * Does nothing unless the player is playing. It calls mAudio directly, so callers check isPlay
     * first, which is only true once mAudio exists.
     */
    public void StopRintone()
    {
        if(mAudio.isPlaying()) {
            am.setStreamVolume(StreamType, InitVolume, 0);
            mAudio.stop();
            am.abandonAudioFocus(audioFocusListener);
            isPlay = false;
        }
    }

    @Override
    protected void onActivityResult(int requesCode, int resultCode, Intent data)
    {
        super.onActivityResult(requesCode, resultCode, data);
        // Switches on the result code, not the request code: a result of 1 reloads the ringtone
        // choice from preferences, and any other result changes nothing.
        switch(resultCode)
        {
            case 1:
                GetRingToneTitle();
                break;
            default:
                break;
        }
    }

    public void onClick(View v)
    {
        // Any click stops a running preview first, so it never outlives the screen or keeps
        // playing while the ringtone picker opens.
        if(isPlay)
        {
            StopRintone();
        }
        boolean finish = false;
        switch (v.getId())
        {
            case R.id.confirm:
                // At least one of ringtone or vibration must be on; otherwise nothing is saved and
                // the screen stays open.
                if(bool_ringtone != true && bool_vibration != true)
                {
                    Toast.makeText(getApplicationContext(), R.string.setting_notice_error, Toast.LENGTH_SHORT).show();
                }
                else if(edittext_MaxMoingTime.getText().length() == 0)
                {
                    Toast.makeText(getApplicationContext(), R.string.max_moving_time_error, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    MainActivity.savePreferences(SettingActivity.this, "Setting", "RingtoneEnable", String.valueOf(bool_ringtone));
                    MainActivity.savePreferences(SettingActivity.this, "Setting", "vibrationEnable", String.valueOf(bool_vibration));
                    MainActivity.savePreferences(SettingActivity.this, "Setting", "Notification", String.valueOf(bool_notification));
                    MainActivity.savePreferences(SettingActivity.this, "Setting", "Ringtone", RingUri);
                    // The field takes digits only, and an empty one was refused above.
                    MainActivity.savePreferences(SettingActivity.this, "Setting", "MaxMovingTime", Integer.parseInt(edittext_MaxMoingTime.getText().toString()));
                    MainActivity.savePreferences(SettingActivity.this, "Setting", "ScheduleStartVibrationEnable", String.valueOf(bool_ScheduleVibration));
                    finish = true;
                }
                break;
            // Opens the ringtone picker with request code 1000; the screen stays open and the
            // picker's result is handled in onActivityResult.
            case R.id.layout_ringtone:
                Intent newIntent = new Intent(SettingActivity.this, Setting_RingTone_Activity.class);
                startActivityForResult(newIntent, 1000);
                finish = false;
                break;
            // Any other clicked view closes the screen without saving, although a volume change is
            // already stored.
            default:
                finish = true;
                break;
        }
        if(finish)
        {
            finish();
        }
    }

    /**
     * The back key stops any preview, restoring the volume, and closes the screen without saving
     * the switches; false is returned after the base class has handled the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    if (isPlay) {StopRintone();}
                    finish();
                    break;
            }
        }
        return false;
    }

    /**
     * Static, so the handler keeps only the activity reference it is given; every message goes to
     * the default case.
     */
    private static class MyHandler extends Handler {
        private final SettingActivity selfClass;

        public MyHandler(SettingActivity activity) {
            this.selfClass = activity;
        }

        // msg.what is the index of the ringtone picked in the list
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    // msg.what must be a valid index into ringArray, or get throws. Picking a
                    // ringtone replaces RingUri and the label, then restarts the preview from the
                    // start with the new sound.
                    selfClass.RingUri = selfClass.ringArray.get(msg.what);
                    selfClass.seleted_ringtone.setText(selfClass.adapter.getItem(msg.what));
                    if(selfClass.isPlay){selfClass.StopRintone();}
                    selfClass.PlayRingtone();
                    break;
            }
        }
    }
}
