package obrilix.bible.turnethshuna;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that the notification toolbar (TongueSunri) replaces and stops. It has no job of its own.
 */
public class GatherRight extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
