/*
 * Tests the background sender, both from the contacts screen and run directly, by checking row
 * statuses and what Robolectric's SmsManager shadow recorded. Each test first removes the per-SMS
 * delay. startSending calls doInBackground on the test thread and then runs the main looper's
 * pending work. Later rounds are released by advancing that looper's clock with idleFor.
 */
package com.example.sqlmessageapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class SendSmsInBackgroundTest extends StandInTest {
    ShadowSmsManager sms;

    @Before
    public void noDelay() throws Exception {
        // PerSmsDelay 0 stops the sender from pausing between messages.
        sql("update SMS_Limits set PerSmsDelay = 0");
        sms = shadowOf(SmsManager.getDefault());
    }

    @Test
    public void sendsTheCheckedRowsFromTheContactsScreen() throws Exception {
        ((GlobalVariables) RuntimeEnvironment.getApplication()).SetText("1");
        DisplayContacts screen = Robolectric.setupActivity(DisplayContacts.class);
        screen.findViewById(R.id.btn_Get).performClick();
        ListView list = screen.findViewById(R.id.LV_Recipients);
        for (int i = 0; i < list.getCount(); i++) {
            String name = (String) ((Map<?, ?>) list.getItemAtPosition(i)).get("Name");
            if (name.endsWith("Ali") || name.endsWith("Usman")) list.performItemClick(null, i, 0);
        }
        screen.findViewById(R.id.sendbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Rows 1 (Ali) and 7 (Usman) were checked and sent, so they became 2; row 2 stayed queued.
        assertEquals("1:2 2:1 3:4 4:4 5:2 6:4 7:2", statuses());
        ShadowSmsManager.TextMultipartParams last = sms.getLastSentMultipartTextMessageParams();
        assertEquals("03004445556", last.getDestinationAddress());
        // Row 7's message needs three parts, each with its own sent and delivery intent, and the
        // joined parts give back the stored text.
        assertEquals(3, last.getParts().size());
        assertEquals(sql("select ID, Message from SMS_Queue where ID = 7"), "7:" + String.join("", last.getParts()));
        assertEquals(3, last.getSentIntents().size());
        assertEquals(3, last.getDeliveryIntents().size());
    }

    @Test
    public void sendsAtMostPerMinutesSmsARoundEachRowOnce() throws Exception {
        sql("update SMS_Limits set PerMinutesSMS = 2");
        sql("update SMS_Queue set Status = 3 where ID in (1, 2, 7)");
        startSending();
        // With PerMinutesSMS 2, only two rows go out in the first round: rows 1 and 2 reach 2
        // while row 7 stays at 3.
        assertEquals("1:2 2:2 3:1 4:1 5:2 6:1 7:3", statuses());
        assertEquals("03007654321", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());

        // A minute later the next round sends row 7; five more minutes then send nothing, so no
        // row goes out twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("1:2 2:2 3:1 4:1 5:2 6:1 7:2", statuses());
        assertEquals("03004445556", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        sms.clearLastSentMultipartTextMessageParams();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    @Test
    public void stopsOnceTheDaysCountReachesPerDaySms() throws Exception {
        sql("update SMS_Limits set PerDaySMS = 1");
        sql("update SMS_Queue set Status = 3 where ID in (1, 2, 7)");
        startSending();
        // With PerDaySMS 1, row 1 is sent, the other rows stay at 3 and a toast reports the limit.
        assertEquals("1:2 2:3 3:1 4:1 5:2 6:1 7:3", statuses());
        assertEquals("Limit of the day is finished", ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("1:2 2:3 3:1 4:1 5:2 6:1 7:3", statuses());
        // Moving StartedOn to an earlier day lets the next minute's round send one more row, row
        // 2.
        preferences().edit().putString("StartedOn", "2020-01-01").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("1:2 2:2 3:1 4:1 5:2 6:1 7:3", statuses());
    }

    @Test
    public void putsARowThatCannotBeSentBackInTheQueue() throws Exception {
        sql("update SMS_Queue set Status = 3, Message = NULL where ID = 2");
        startSending();
        // A row with no message can't be sent, so it goes from 3 back to 1 and nothing is
        // recorded.
        assertEquals("1:1 2:1 3:1 4:1 5:2 6:1 7:1", statuses());
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    @Test
    public void sendsWithTheDefaultLimitsWhenSmsLimitsHasNoRow() throws Exception {
        sql("delete from SMS_Limits");
        sql("update SMS_Queue set Status = 3 where ID = 1");
        // An empty SMS_Limits table still lets row 1 be sent, so the sender falls back on limits
        // of its own.
        startSending();
        assertEquals("1:2 2:1 3:1 4:1 5:2 6:1 7:1", statuses());
    }

    private static void startSending() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        new SendSmsInBackground(activity, activity).doInBackground();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
