/*
 * Ties a phone-number content observer to the lifetime of an unbound service. The observer is
 * created and registered in onCreate and unregistered in onDestroy, so contact changes are watched
 * only while this service exists.
 */
package co.jalmevio.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class PhonebookObserverService extends Service {

    protected static final String TAG = PhonebookObserverService.class.getSimpleName();

    private PhonebookContentObserver mObserver;

    @Override
    public void onCreate() {
        super.onCreate();

        // start listening for contact changes
        mObserver = new PhonebookContentObserver(new Handler(), getApplicationContext());
        // Registration happens once per service instance, because onCreate runs once for each
        // instance.
        mObserver.register();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mObserver.unregister();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Sticky, so the system recreates the service after killing it, and onCreate registers a
        // fresh observer again.
        return START_STICKY;
    }
}
