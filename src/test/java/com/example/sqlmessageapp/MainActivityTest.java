package com.example.sqlmessageapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        sql("update SMS_Limits set PerSmsDelay = 0");
        sql("update SMS_Queue set Status = 3 where ID = 2");
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("1:1 2:3 3:1 4:1 5:2 6:1 7:1", statuses());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        preferences().edit().putString("sms_auto_send", "yes").commit();
        Robolectric.setupActivity(MainActivity.class);
        String sent = "1:2 2:2 3:4 4:4 5:2 6:4 7:2";
        for (long end = System.currentTimeMillis() + 20000; !statuses().equals(sent) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertEquals(sent, statuses());
        assertEquals("03004445556", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    private static String nextStarted(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }
}
