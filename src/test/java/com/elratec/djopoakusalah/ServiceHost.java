package com.elratec.djopoakusalah;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper that does Android's part for the app's services: it starts a service with an
 * intent (one instance per service class, as Android keeps them), runs every service that the app
 * itself starts in turn, waits for IntentService worker threads and AsyncTasks, and runs the main
 * looper, until nothing is left to do.
 */
class ServiceHost {

    /**
     * Keyed by class name, one instance per class; creation order is kept.
     */
    private final Map<String, Service> services = new LinkedHashMap<>();
    /**
     * AsyncTasks handed to the pool and not yet finished; settle counts any above zero as busy.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Each delivery gets a new start id, as Android gives each start.
     */
    private int startId;
    /**
     * Index in SENT of the first broadcast that newBroadcasts has not yet returned.
     */
    private int reported;

    ServiceHost() {
        // SENT is static and shared by all tests; clearing it matches reported starting at 0.
        RecordedBroadcasts.SENT.clear();
        // Robolectric resets the framework between tests but not the support library: a new app
        // starts with a LocalBroadcastManager that holds no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Tasks run on the real thread pool; the counter is raised before handing off, so settle
        // cannot see zero between submission and start.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            runningTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    command.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * The running instance of the class, created the first time it is asked for.
     */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // create() runs onCreate once; later starts reuse this instance.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Starts the intent's service with it, then settles.
     */
    void start(Intent intent) {
        deliver(intent);
        settle();
    }

    private void deliver(Intent intent) {
        try {
            // The intent must name its component; one without a component throws
            // NullPointerException here.
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Runs what the app started and waits until a whole round finds nothing to do.
     */
    void settle() {
        // A chain of work that never stops fails the test after 60 seconds instead of hanging it.
        long deadline = System.currentTimeMillis() + 60_000;
        int quietRounds = 0;
        // Two quiet rounds in a row are needed, because a round can look idle just before a worker
        // thread posts more work.
        while (quietRounds < 2) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the app did not settle");
            // Counted before running, so broadcasts sent during this round count as activity.
            int sent = RecordedBroadcasts.SENT.size();
            // Checked before idle(), which would otherwise hide pending main-looper work.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || runningTasks.get() > 0;
            shadowOf(Looper.getMainLooper()).idle();
            busy |= runStartedServices();
            if (busy || sent != RecordedBroadcasts.SENT.size()) {
                quietRounds = 0;
                sleep();
            } else {
                quietRounds++;
            }
        }
    }

    /**
     * Delivers the intents of the services the app started and runs the work queued on each
     * IntentService's worker, leaving the main looper alone. Returns whether any was started.
     */
    boolean runStartedServices() {
        boolean started = false;
        // Each call takes one intent off Robolectric's queue; services delivered here may start
        // more, which the same loop picks up.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; started = true) {
            deliver(next);
        }
        for (Service service : new ArrayList<>(services.values())) {
            if (service instanceof IntentService) {
                // IntentService's private worker looper; idling it runs queued onHandleIntent
                // calls on this thread.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
        }
        // Work done on the workers is not counted here; it shows up through new broadcasts or on
        // the next round.
        return started;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The local broadcasts sent since the last call.
     */
    List<Intent> newBroadcasts() {
        // The sublist is copied, so later broadcasts do not change the returned list.
        List<Intent> result = new ArrayList<>(RecordedBroadcasts.SENT.subList(reported, RecordedBroadcasts.SENT.size()));
        reported += result.size();
        return result;
    }
}
