package com.garbelio.webcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import org.robolectric.Robolectric;

/**
 * Binds the app's services as Android does, which Robolectric leaves to its host: the first use of
 * a bound service's binder creates the service, and its onBind answers.
 */
final class ServiceBinder extends Binder {
    /**
     * The bind intent, which also names the service class to build on first use.
     */
    final Intent intent;
    IBinder bound;

    ServiceBinder(Intent intent) {
        this.intent = intent;
    }

    static void bindAll(Application app) throws PackageManager.NameNotFoundException {
        for (ServiceInfo s : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Intent i = new Intent().setClassName(app.getPackageName(), s.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), new ServiceBinder(i));
        }
    }

    @Override
    public synchronized IInterface queryLocalInterface(String descriptor) {
        try {
            // Built only on the first query, under the lock, so each service gets one instance and
            // one onBind call however often its binder is queried.
            if (bound == null) bound = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).create().get().onBind(intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // A service whose onBind returns null answers no interface.
        return bound == null ? null : bound.queryLocalInterface(descriptor);
    }
}
