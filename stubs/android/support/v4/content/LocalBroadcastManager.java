/*
 * Stand-in for the Android support library's LocalBroadcastManager, which no registry here serves:
 * broadcasts inside the app's process, matched by each receiver's IntentFilter and delivered on the
 * main thread after sendBroadcast returns.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance per application; a new application gets a new instance. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The support library creates its single instance once and keeps it for the process. This
        // stub instead replaces the instance whenever the application context differs, dropping
        // every earlier registration.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(registration -> registration.receiver == receiver);
        }
    }

    /** Returns whether any receiver matched; delivery to those still registered follows on the main thread. */
    public boolean sendBroadcast(final Intent intent) {
        final List<Registration> matched = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        synchronized (registrations) {
            for (Registration registration : registrations) {
                // A receiver registered under two matching filters is added twice here and gets
                // onReceive twice. The support library skips a receiver it has already matched for
                // the same broadcast.
                if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add(registration);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        mainHandler.post(() -> {
            for (Registration registration : matched) {
                boolean registered;
                synchronized (registrations) {
                    registered = registrations.contains(registration);
                }
                if (registered) {
                    registration.receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
