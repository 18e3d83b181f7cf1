/*
 * Foreground service that keeps a persistent notification carrying a toolbar of six buttons.
 * showNotification builds it once per service instance, guarded by serviceStarted, and is called
 * from both onCreate and onStartCommand. Each button fires a PendingIntent at the YourselAccordi
 * service with an action string; tapping the notification body opens GospelsDaugh. The running
 * flag in AppSettings is set after the foreground attempt and cleared on destroy or task removal.
 */
package obrilix.bible.turnethshuna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import obrilix.bible.GospelsDaugh;
import obrilix.bible.R;

import app.bible.db.Analytics;
import app.bible.db.AppSettings;

public class TongueSunri extends Service {
    /**
     * Built from the package name in showNotification; createNotificationChannel reads it, so it
     * must be set before the channel is created.
     */
    public String channelId;
    private final AppSettings appSettings = AppSettings.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;
    /**
     * Becomes true only after startForeground succeeds; if that call throws, the next
     * onStartCommand builds the notification again.
     */
    private boolean serviceStarted = false;
    private void showNotification(final Context context) {
        // onCreate and onStartCommand both arrive here on a first start, so this guard stops the
        // second call from rebuilding the notification.
        if (!serviceStarted) {
            channelId = getPackageName() + ".toolbarService";
            createNotificationChannel();
            Intent notificationIntent = new Intent(context, GospelsDaugh.class);
            int remoteLayoutId;
            // The layout is chosen by API level: one for Android 12 and above, one for Lollipop
            // through Android 11, and one for anything older.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                remoteLayoutId = R.layout.delive_withou;}
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                remoteLayoutId = R.layout.nostril_willeth;}
            else {
                remoteLayoutId = R.layout.tribe_gfpik;}
            RemoteViews smallNavigationView = new RemoteViews(context.getPackageName(), remoteLayoutId);
            // All six intents target the same service and differ only in their action, which the
            // receiving service switches on.
            Intent tBible = new Intent(this, YourselAccordi.class);
            Intent tFavorites = new Intent(this, YourselAccordi.class);
            Intent tNotes = new Intent(this, YourselAccordi.class);
            Intent tDaily = new Intent(this, YourselAccordi.class);
            Intent tRandom = new Intent(this, YourselAccordi.class);
            Intent tSettings = new Intent(this, YourselAccordi.class);

            tBible.setAction("Bible");
            tFavorites.setAction("Favorites");
            tNotes.setAction("Notes");
            tDaily.setAction("Daily");
            tRandom.setAction("Random");
            tSettings.setAction("Settings");

            int pendingFlags;
            // From Android 12 a PendingIntent must state its mutability; FLAG_UPDATE_CURRENT
            // refreshes any existing match with this intent's data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingFlags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            // Request codes 0 to 5 give each button its own PendingIntent, so the buttons do not
            // replace one another.
            PendingIntent pBible = PendingIntent.getService(this, 0, tBible, pendingFlags);
            smallNavigationView.setOnClickPendingIntent(R.id.oghcpsTestimo, pBible);
            PendingIntent pFavorites = PendingIntent.getService(this, 1, tFavorites, pendingFlags);
            smallNavigationView.setOnClickPendingIntent(R.id.bfastiFurther, pFavorites);
            PendingIntent pNotes = PendingIntent.getService(this, 2, tNotes, pendingFlags);
            smallNavigationView.setOnClickPendingIntent(R.id.ihanameAsher, pNotes);
            PendingIntent pDaily = PendingIntent.getService(this, 3, tDaily, pendingFlags);
            smallNavigationView.setOnClickPendingIntent(R.id.xjpbyTeodb, pDaily);
            PendingIntent pRandom = PendingIntent.getService(this, 4, tRandom, pendingFlags);
            smallNavigationView.setOnClickPendingIntent(R.id.lobscuriFcnue, pRandom);
            PendingIntent pSettings = PendingIntent.getService(this, 5, tSettings, pendingFlags);
            smallNavigationView.setOnClickPendingIntent(R.id.oscihzDisinhe, pSettings);
            PendingIntent pendingGeneral;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingGeneral = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                pendingGeneral = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            }

            Notification notification =
                    new NotificationCompat.Builder(context, channelId)
                            .setContentTitle(getResources().getString(R.string.zfetchedRunning))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentIntent(pendingGeneral)
                            .setSound(null)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContent(smallNavigationView)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(getResources().getString(R.string.zfetchedRunning)))
                            .setContentIntent(pendingGeneral)
                            .build();
            // The same RemoteViews is also used as the expanded view, so the toolbar shows whether
            // the notification is collapsed or expanded.
            notification.bigContentView = smallNavigationView;
            try {
                // Uses notification id 1. If the call throws, the error is logged to analytics
                // instead of crashing the service.
                startForeground(1, notification);
                serviceStarted =true;
            } catch (Exception e) {
               analytics.logEvent(context, "Tool service","User country","Error: " + e);
            }
            // Runs even when startForeground failed.
            appSettings.setToolbarServiceRunning(getApplicationContext(), true);
           // Stops the GatherRight service each time the notification is built.
           stopService(new Intent(this, GatherRight.class));

        }
    }

    public void createNotificationChannel() {
        // Notification channels exist only from Android 8 (API 26), so older versions skip
        // creating one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence serviceChannelName = getPackageName() + ".service";
            // With IMPORTANCE_LOW the notification is shown without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel serviceChannel = new NotificationChannel(channelId, serviceChannelName, importance);
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(serviceChannel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only by being started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appSettings.setToolbarServiceRunning(getApplicationContext(), false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification(this);
        // A null intent arrives when the system restarts a sticky service. START_NOT_STICKY then
        // leaves it stopped if it is killed again, while a normal start returns START_STICKY.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task clears both the running flag and the toolbar-active setting.
        appSettings.setToolbarServiceRunning(getApplicationContext(), false);
        appSettings.setToolbarActive(getApplicationContext(), false);
    }


}
