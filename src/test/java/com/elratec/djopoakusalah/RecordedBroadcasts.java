package com.elratec.djopoakusalah;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper (a Robolectric shadow, named in robolectric.properties): records every local
 * broadcast that the app sends, then hands it on to the real LocalBroadcastManager.
 */
@Implements(LocalBroadcastManager.class)
public class RecordedBroadcasts {

    /**
     * Static so that ServiceHost can read it; a copy-on-write list because broadcasts may come
     * from worker threads and AsyncTasks while the test thread reads.
     */
    static final List<Intent> SENT = new CopyOnWriteArrayList<>();

    @RealObject
    private LocalBroadcastManager realManager;

    @Implementation
    protected boolean sendBroadcast(Intent intent) {
        // A copy is stored, so later changes to the sender's intent do not change the record.
        SENT.add(new Intent(intent));
        // @Direct calls the real method and not this shadow, which would recurse; registered
        // receivers still get the broadcast.
        return reflector(ManagerReflector.class, realManager).sendBroadcast(intent);
    }

    @ForType(LocalBroadcastManager.class)
    interface ManagerReflector {
        @Direct
        boolean sendBroadcast(Intent intent);
    }
}
