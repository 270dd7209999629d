package valnero.locationalarm;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Started with startForegroundService from API 26. It goes to the foreground at once, as the
 * platform demands, hands its intent's job on to MyService, whose state the screens bind to, and
 * stops.
 */
public class MyForegroundService extends Service {
    private static final int NOTIFICATION_ID = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyService.ChannelID_Set(this);
        Notification notification = new NotificationCompat.Builder(this, getResources().getString(R.string.ChanneldID))
                .setSmallIcon(R.drawable.noti_icon)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.app_running))
                .build();
        startForeground(NOTIFICATION_ID, notification);

        Intent job = new Intent(this, MyService.class);
        if (intent != null && intent.getExtras() != null)
            job.putExtras(intent.getExtras());
        startService(job);

        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
