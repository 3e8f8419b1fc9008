/*
 * Does the system's job for services in Robolectric tests. controllerFor creates one
 * ServiceController per service class name and keeps it in running. bindable registers that
 * instance's binder so bindService reaches it. runUntil loops: it delivers queued starts with
 * growing ids, idles the main looper, and destroys each service whose stop matches its latest
 * start, until the caller's condition holds. Each test makes its own Host as a field, and the
 * constructor clears LocalBroadcastManager's singleton first.
 */
package com.zendero.btsnonet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric, which starts no service by itself: it
 * delivers each service start to one running instance of that class, hands a bound client the
 * service's binder, and destroys a service once it stopped itself after its last start.
 */
final class Host {

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Live service controllers keyed by class name; an entry leaves only when runUntil destroys
     * that service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The id of the latest start delivered to each service, compared against the id of its
     * stopSelf(id).
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    // the stopSelf(id) last seen of each running service
    private final Map<String, Integer> stopIds = new HashMap<>();
    /**
     * Intents passed to bindable; any queued start that is filter-equal to one of them is a bind,
     * not a start.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * The last start id handed out, shared by all services, so ids only ever grow and a service's
     * latest start always has its highest id.
     */
    private int startId;

    Host() {
        // Robolectric keeps static fields from test to test: receivers of earlier tests' activities
        // would still hear this test's broadcasts.
        try {
            // With mInstance set to null, the next getInstance builds a new manager that has no
            // receivers.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        // Returns null when no instance of the class is running, whether it was never created or
        // was destroyed after stopping.
        return controller == null ? null : (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controllerFor(Intent intent) throws ClassNotFoundException {
        // The intent must name its component, because that class name is both the map key and the
        // class that gets loaded.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // A service that is not running yet is built with this intent and created once; later
            // starts and binds reuse that same instance.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, controller);
        }
        return controller;
    }

    // lets a bindService for this class reach a running instance, as BIND_AUTO_CREATE does.
    <T extends Service> T bindable(Class<T> serviceClass) throws ClassNotFoundException {
        Intent intent = new Intent(app, serviceClass);
        Service service = controllerFor(intent).get();
        bindIntents.add(intent);
        // Registers the binder returned by onBind, so that a bindService with an equal intent
        // connects to the running instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, serviceClass), service.onBind(intent));
        return serviceClass.cast(service);
    }

    // starts the launcher as the system does, its AudioCacheService ready to bind.
    ActivityController<AudioPlayerActivity> launch() throws ClassNotFoundException {
        bindable(AudioCacheService.class);
        // setup takes the activity through create, start, resume and visible, so it can bind to
        // the cache service at once.
        return Robolectric.buildActivity(AudioPlayerActivity.class).setup();
    }

    // delivers the queued service starts, runs the main looper and waits for background work
    // until done holds; fails after ten seconds.
    void runUntil(BooleanSupplier done) throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // The deadline for the whole wait, ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
                // Robolectric lists a bindService among the starts.
                if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                    continue;
                }
                // Each start gets the next shared id. For example, three starts of one service
                // carry ids 1, 2 and 3, and only stopSelf(3) stops it.
                controllerFor(intent).withIntent(intent).startCommand(0, ++startId);
                lastStartIds.put(intent.getComponent().getClassName(), startId);
            }
            // Runs the tasks posted to the main thread, such as results that background work hands
            // back.
            shadowOf(Looper.getMainLooper()).idle();
            // The loop goes over a copy of the keys, because destroying a service removes it from
            // running.
            for (String name : new ArrayList<>(running.keySet())) {
                // The system stops a service on stopSelf(), or on stopSelf(id) naming its latest
                // start. Robolectric flags both as stopped, and only stopSelf(id) sets an id, so
                // the flag is cleared after a stop by an earlier id to tell a later stopSelf().
                ShadowService shadow = shadowOf(running.get(name).get());
                boolean stopped = shadow.isStoppedBySelf();
                int stopId = shadow.getStopSelfId();
                // Suppose the last start id was 3. stopSelf(3) destroys the service. stopSelf(2)
                // falls through to the else branch, which records 2 and clears the flag. A later
                // stopSelf() sets the flag but leaves the id at 2, which then matches the recorded
                // 2 and destroys the service. A plain stopSelf() with no earlier id compares the
                // default id with 0.
                if (stopId == lastStartIds.getOrDefault(name, -1) || stopped && stopId == stopIds.getOrDefault(name, 0)) {
                    running.remove(name).destroy();
                    stopIds.remove(name);
                } else if (stopped) {
                    stopIds.put(name, stopId);
                    // Clears the shadow's stopped flag so that a later plain stopSelf() can be
                    // told apart from this stop by an earlier id.
                    ReflectionHelpers.setField(shadow, "selfStopped", false);
                }
            }
            // Checked after each full pass, so done sees the effects of the starts delivered and
            // the tasks idled.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep gives background threads such as downloads and the IntentService
            // worker time to move on.
            Thread.sleep(10);
        }
    }

    // the local broadcasts of these actions, as they arrive.
    List<Intent> listen(String... actions) {
        // The list fills as broadcasts arrive, so callers can poll its size from runUntil.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
