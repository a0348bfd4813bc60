/*
 * Checks that the SMS settings screen saves only numeric check intervals to the default
 * preferences and toggles sms_auto_send between yes and no.
 */
package com.example.sqlmessageapp;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric without StandInTest, since no database or SMS service is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsSettingsTest {

    @Test
    public void savesNumbersOnlyAndTheAutoSendChoice() {
        SmsSettings activity = Robolectric.setupActivity(SmsSettings.class);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        TextView minutes = activity.findViewById(R.id.txt_minutes);

        minutes.setText("7");
        activity.findViewById(R.id.btn_save).performClick();
        // A non-numeric value clears the field and shows a toast, while the stored 7 is kept and
        // shown by a fresh screen.
        minutes.setText("soon");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("", minutes.getText().toString());
        assertEquals("Only numbers are allowed", ShadowToast.getTextOfLatestToast());
        assertEquals("7", preferences.getString("minutes_check_sms_queue", null));
        assertEquals("7", ((TextView) Robolectric.setupActivity(SmsSettings.class)
                .findViewById(R.id.txt_minutes)).getText().toString());

        // Each click flips the checkbox and stores its new state at once, without pressing save.
        activity.findViewById(R.id.chk_allow_auto).performClick();
        assertEquals("yes", preferences.getString("sms_auto_send", null));
        activity.findViewById(R.id.chk_allow_auto).performClick();
        assertEquals("no", preferences.getString("sms_auto_send", null));
    }
}
