package com.example.sqlmessageapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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

    private static String nextStarted(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }
}
