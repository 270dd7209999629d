/*
 * Lets the user pick, preview and save an alarm ringtone. onCreate fills ringtone_adapter with
 * titles from RingtoneManager's cursor and fills ringArray with a URI for each row at the same
 * index. It then restores the saved ringtone and volume from MainActivity's preferences. Tapping a
 * row makes the adapter send a message whose what is the row index, and MyHandler then shows that
 * title and restarts the preview through StopRintone and PlayRingtone. The confirm view saves
 * RingUri and finishes with result 1, and Back finishes with result 0; both stop a running preview
 * first.
 */
package valnero.locationalarm;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class Setting_RingTone_Activity extends AppCompatActivity {
    protected TextView 	seleted_ringtone;
    private TextView 	seleted_ringtone_title;
    protected AudioManager am = null;
    private MediaPlayer mAudio = null;
    protected boolean isPlay = false;
    protected int StreamType = 0;
    private ListView list = null;
    /**
     * Volume applied to StreamType while a preview plays; onCreate takes it from the saved Volume
     * preference, and no other method in this class changes it.
     */
    protected int Setting_Volume = 0;
    /**
     * Stream volume to put back after a preview. PlayRingtone overwrites it with the current
     * stream volume, so the preference value stored in onCreate only lasts until the first
     * preview.
     */
    private int InitVolume = 0;
    private RingtoneManager rm = null;
    protected ringtone_adapter adapter = null;
    /**
     * Parallel to the adapter's titles: index i holds the URI string of title i, so the two lists
     * must always grow together.
     */
    protected ArrayList<String> ringArray = null;
    protected String RingUri = null;
    private Cursor cur = null;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;
    /**
     * Given to ringtone_adapter in onCreate, which sends it the clicked row index as msg.what.
     */
    private Handler MainHandler = new MyHandler(this);

    private static class MyHandler extends Handler{
        private final Setting_RingTone_Activity selfClass;

        public MyHandler(Setting_RingTone_Activity activity)
        {
            selfClass = activity;
        }

        public void handleMessage(Message msg)
        {
            int nIndex = msg.what;

            // The index is valid for both ringArray and the adapter because onCreate fills them in
            // the same order.
            selfClass.RingUri = selfClass.ringArray.get(nIndex);
            selfClass.seleted_ringtone.setText(selfClass.adapter.getItem(nIndex));

            // A running preview is stopped first so that its volume and focus are given back
            // before the next one takes them.
            if(selfClass.isPlay){
                selfClass.StopRintone();
            }

            selfClass.PlayRingtone();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_ringtone);

        list = findViewById(R.id.listview_ringtone);
        seleted_ringtone = findViewById(R.id.Selected_ringtone);
        seleted_ringtone_title = findViewById(R.id.Selected_ringtone_title);

        adapter = new ringtone_adapter(this, R.layout.ringtone_item, MainHandler);
        ringArray = new ArrayList<String>();
        rm = new RingtoneManager(this);

        seleted_ringtone_title.setText(getResources().getString(R.string.Ringtone) + " : ");

        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
            }
        };

        if(cur != null)
        {
            cur.close();
        }

        cur = rm.getCursor();
        // A device without ringtones leaves the list empty.
        while(cur.moveToNext())
        {
            // Column 0 is the ringtone's id, 1 its title and 2 the base URI of its collection;
            // appending the id gives that single ringtone's URI, e.g. base B and id 12 give B/12.
            String id = cur.getString(0);
            String title = cur.getString(1);
            String ring_url = cur.getString(2) + "/" + id;

            adapter.add(title);
            ringArray.add(ring_url);
        }

        list.setAdapter(adapter);
        // Previews play on the music stream, and that stream's volume is the one PlayRingtone
        // changes and StopRintone restores.
        StreamType = AudioManager.STREAM_MUSIC;
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The saved URI is matched against ringArray by exact string. If no row matches, nothing
        // is preselected, but RingUri keeps the saved value.
        RingUri = MainActivity.getPreferencesString(this, "Setting", "Ringtone");

        // A stored URI preselects its matching row. With no stored value, the first ringtone, if
        // any, becomes the default.
        if(RingUri.compareTo("") != 0)
        {
            for(int i=0; i<ringArray.size(); i++)
            {
                if(ringArray.get(i).compareTo(RingUri) == 0)
                {
                    seleted_ringtone.setText(adapter.getItem(i));
                    adapter.setInitSelection(i);
                    break;
                }
            }
        }
        else if(!ringArray.isEmpty())
        {
            seleted_ringtone.setText(adapter.getItem(0));
            adapter.setInitSelection(0);
            RingUri = ringArray.get(0);
        }

        adapter.notifyDataSetChanged();

        // An empty Volume preference means 0; any other stored string is parsed as an int, e.g.
        // "7" gives 7.
        String vol = MainActivity.getPreferencesString(this, "Setting","Volume");
        if(vol.compareTo("") == 0)
        {
            InitVolume = 0;
        }
        else
        {
            InitVolume = Integer.valueOf(vol);
        }

        Setting_Volume = InitVolume;
    }

    /**
     * Closes the cursor, stops a running preview, which restores the volume and gives up focus,
     * and then releases the player.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        if(cur != null)
            cur.close();
        if(isPlay)
            StopRintone();
        if(mAudio != null)
            mAudio.release();
    }

    /**
     * Saves the current stream volume, takes transient focus, sets the stream to Setting_Volume
     * and loops the tone until StopRintone. If focus is refused, nothing plays and isPlay stays
     * false. An error is printed and gives back the volume and the focus. The last preview's
     * player is released first.
     */
    public void PlayRingtone()
    {
        try
        {
            if(mAudio != null)
                mAudio.release();
            mAudio = new MediaPlayer();
            if(RingUri != null)
            {
                // Read before setStreamVolume so that StopRintone and the catch block can put the
                // user's own volume back.
                InitVolume = am.getStreamVolume(StreamType);
                int result = am.requestAudioFocus(audioFocusListener, StreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                {
                    am.setStreamVolume(StreamType, Setting_Volume, 0);
                    Uri u = Uri.parse(RingUri);
                    mAudio.setDataSource(this, u);
                    mAudio.setAudioStreamType(StreamType);
                    mAudio.setLooping(true);
                    mAudio.prepare();
                    mAudio.start();
                    isPlay = true;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            am.setStreamVolume(StreamType, InitVolume, 0);
            am.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Acts only while the player is actually playing: it restores InitVolume, stops playback,
     * abandons focus and clears isPlay. Callers check isPlay first.
     */
    public void StopRintone()
    {
        if(mAudio.isPlaying())
        {
            am.setStreamVolume(StreamType, InitVolume, 0);
            mAudio.stop();
            am.abandonAudioFocus(audioFocusListener);
            isPlay = false;
        }
    }

    /**
     * Click handler for the screen's views. Only the confirm view saves RingUri under
     * Setting/Ringtone and sets result 1; any other view finishes without saving or setting a
     * result.
     */
    public void onClick(View v)
    {
        if(isPlay)
            StopRintone();

        if(v.getId() == R.id.confirm)
        {
            MainActivity.savePreferences(this,"Setting", "Ringtone", RingUri);
            setResult(1);
        }

        finish();
    }

    /**
     * Back stops any preview and finishes with result 0. The superclass sees every key first, and
     * this method returns false for all keys.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        super.onKeyDown(keyCode, event);

        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    if(isPlay)
                    {
                        StopRintone();
                    }
                    setResult(0);
                    finish();
            }
        }

        return false;
    }
}
