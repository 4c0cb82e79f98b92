/*
 * Gives tests the same service instances the screens use and delivers the service intents
 * Robolectric only records. get caches one instance per class, binding AudioService and
 * AudioCacheService and creating the others directly. runStartedServices drains recorded intents
 * into those instances, and row lays lists out so tests can reach row views.
 */
package com.fentera.newdidikempot2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric binds the app's own services for real (robolectric.bindRealServices, set in the
 * pom) but runs no started service: this host hands each started intent to the service, the
 * bound instance where there is one, as the system would.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    private static final List<Class<?>> BOUND = Arrays.asList(AudioService.class, AudioCacheService.class);
    /**
     * Holds one instance per class, so repeated get calls and every delivered intent reach the
     * same service.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    ServiceHost() {
        // The support library keeps LocalBroadcastManager in a static field, which outlives a
        // test: the receivers of earlier tests' screens and services would hear this test's.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static field makes the next getInstance build a fresh manager with no
            // receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    <T extends Service> T get(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // Bound services come from a real bind so tests see what the screens talk to; the
            // others are created and never bound.
            service = BOUND.contains(type)
                    ? bind(type) : Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Binds the service as the screens do and returns that same instance. */
    private Service bind(Class<? extends Service> type) {
        final IBinder[] bound = new IBinder[1];
        app.bindService(new Intent(app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection arrives through the main looper, so bound[0] stays null until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return (Service) ((ServiceBinder<?>) bound[0]).serviceReference.get();
    }

    /** Runs the started intents, and those they start in turn, idling the main looper between. */
    int runStartedServices() throws Exception {
        int count = 0;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (intent.getAction() == null && BOUND.contains(type)) {
                continue; // Robolectric records bindService intents among the started ones
            }
            Service service = get(type.asSubclass(Service.class));
            count++;
            // Calling the protected onHandleIntent by reflection runs the intent synchronously on
            // the test thread instead of on IntentService's worker.
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Other services get onStartCommand with no flags and the running count as start
                // id, so ids go 1, 2, 3 within one call.
                service.onStartCommand(intent, 0, count);
            }
            // Idling after each intent lets the work it posted run, and the loop then picks up any
            // intents that work started.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count;
    }

    /** The view of a screen's list row, once the list is laid out as on a phone. */
    static View row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A zero measure spec is UNSPECIFIED, and the fixed 480 by 1600 layout creates holders for
        // visible rows; unlaid, findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The context menu a long press on the row builds. */
    static ContextMenuBuilder longPress(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's own context menu callbacks fill the builder without showing a dialog.
        row(activity, position).createContextMenu(menu);
        return menu;
    }
}
