package com.mivorio.dev476632.app473538;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Android's part for the app under Robolectric, for the start example and the screens' tests:
 * bindService creates and binds the app's services (Robolectric's real bound services), and run()
 * delivers each intent the app starts to the running service it names; an IntentService's work
 * runs at once, on this thread.
 */
class AndroidHost {
    private static final String OWN_BIND = "AndroidHost";
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    AndroidHost() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /**
     * The running service of that class, created and bound (as the app binds it) when none is.
     */
    <T extends Service> T service(final Class<T> type) {
        if (!services.containsKey(type)) {
            app.bindService(new Intent(app, type).addCategory(OWN_BIND), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    services.put(type, (Service) ((ServiceBinder) binder).service.get());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    services.remove(type);
                }
            }, Context.BIND_AUTO_CREATE);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return type.cast(services.get(type));
    }

    /**
     * Delivers the started intents, and those they lead to, until none is left. Robolectric also
     * lists a bound intent as started: an intent both started and bound is delivered once, and
     * the host's own binds not at all.
     */
    void run() throws Exception {
        Intent last = null;
        for (Intent intent = next(); intent != null; intent = next()) {
            if (intent == last || intent.hasCategory(OWN_BIND)) continue;
            last = intent;
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type, intent).create().get();
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                service(type).onStartCommand(intent, 0, 1);
            }
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}
