package com.example.sqlmessageapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

public class MainActivityTest extends StandInTest {

    @Test
    public void mainScreenOpensQueueDetailAndBothSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.btn_queue_detail).performClick();
        assertEquals(SmsQueueDetail.class.getName(), nextStarted(activity));
        shadowOf(activity).clickMenuItem(R.id.db_settings);
        assertEquals(Configuration.class.getName(), nextStarted(activity));
        shadowOf(activity).clickMenuItem(R.id.sms_settings);
        assertEquals(SmsSettings.class.getName(), nextStarted(activity));
    }

    @Test
    public void autoSendQueuesAndSendsTheValidRowsOnlyWhenAllowed() throws Exception {
        // These are the client threads alive before the screens connect, the baseline the end of
        // the test waits to return to.
        long connections = openConnections();
        sql("update SMS_Limits set PerSmsDelay = 0");
        sql("update SMS_Queue set Status = 3 where ID = 2");
        // With sms_auto_send not yet set to yes, this screen changes no row and sends nothing.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("1:1 2:3 3:1 4:1 5:2 6:1 7:1", statuses());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        preferences().edit().putString("sms_auto_send", "yes").commit();
        Set<Thread> others = autoSendThreads();
        Robolectric.setupActivity(MainActivity.class);
        // The send runs on another thread, so the loop polls for up to 20 seconds. Rows 1 and 7
        // and the sending row 2 end at 2, and rows 3, 4 and 6 end at 4 as invalid numbers.
        String sent = "1:2 2:2 3:4 4:4 5:2 6:4 7:2";
        for (long end = System.currentTimeMillis() + 20000; !statuses().equals(sent) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals(sent, statuses());
        assertEquals("03004445556", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());

        // The queue is checked again after the default 5 minutes, not before
        sql("update SMS_Queue set Status = 1 where ID = 1");
        Thread thread = newThread(others);
        // Matching the Looper to the thread lets the test run that thread's delayed work without
        // waiting in real time.
        Looper autoSend = ShadowLooper.getAllLoopers().stream().filter(looper -> looper.getThread() == thread).findFirst().get();
        // Four minutes is short of the five-minute default, so idling runs nothing and row 1 stays
        // queued.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        shadowOf(autoSend).idle();
        assertEquals("1:1 2:2 3:4 4:4 5:2 6:4 7:2", statuses());
        // The fifth minute reaches the interval, so the check runs and row 1 is sent again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        shadowOf(autoSend).idle();
        assertEquals(sent, statuses());

        // Client threads end only after their sockets close, so this waits up to 5 seconds for the
        // count to fall to the baseline.
        for (long end = System.currentTimeMillis() + 5000; openConnections() > connections && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertTrue(openConnections() <= connections);
    }

    @Test
    public void recreatingTheMainScreenEndsItsAutoSendThread() throws Exception {
        sql("update SMS_Queue set Status = 2");
        preferences().edit().putString("sms_auto_send", "yes").commit();
        Set<Thread> others = autoSendThreads();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Thread first = newThread(others);

        // recreate replaces the activity: the first thread must stop within 10 seconds, and the
        // new activity must have started exactly one other thread, still alive.
        controller.recreate();
        first.join(10000);
        assertFalse(first.isAlive());
        others.add(first);
        assertTrue(newThread(others).isAlive());
    }

    /** The live threads that auto-send started. */
    private static Set<Thread> autoSendThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Thread-1") && thread.isAlive()) threads.add(thread);
        }
        return threads;
    }

    private static Thread newThread(Set<Thread> others) {
        Set<Thread> threads = autoSendThreads();
        threads.removeAll(others);
        // Exactly one new thread must have appeared since others was taken; none or two fail here.
        assertEquals(1, threads.size());
        return threads.iterator().next();
    }

    /** Connections open to a SQL Server stand-in: each has its own thread there. */
    private static long openConnections() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("sql-server-client")).count();
    }

    private static String nextStarted(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }
}
