/*
 * Keeps a phonebook observer registered for the service's lifetime: onCreate builds it with the
 * application context and registers it, and onDestroy unregisters it.
 */
package co.jalmevio.service;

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
        mObserver = new PhonebookContentObserver(new Handler(), getApplicationContext());
        mObserver.register();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mObserver.unregister();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system tries to recreate the service after killing it, and onCreate then
        // registers a new observer.
        return android.app.Service.START_STICKY;
    }
}
