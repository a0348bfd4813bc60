/*
 * Checks the queue summary screen's count for each status. It also checks that each count button
 * stores its status code in GlobalVariables and opens the contacts list, and which phone numbers
 * MarkInvalidNumbers rejects.
 */
package com.example.sqlmessageapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SmsQueueDetailTest extends StandInTest {

    @Test
    public void countsEachStatusAndOpensItsContacts() throws Exception {
        SmsQueueDetail screen = Robolectric.setupActivity(SmsQueueDetail.class);
        // Once rows 3, 4 and 6 are marked invalid, the seven sample rows count 3 queued, 1
        // delivered and 3 invalid.
        assertEquals("3 sms in queue", text(screen, R.id.btn_inQueue));
        assertEquals("0 Sending...", text(screen, R.id.btn_sending));
        assertEquals("1 SMS Delivered", text(screen, R.id.btn_Delivered));
        assertEquals("3 Invalid Numbers", text(screen, R.id.btn_with_error));
        assertEquals("7 All SMS", text(screen, R.id.btn_Total));

        sql("update SMS_Queue set Status = 3 where ID = 1");
        // Refresh reloads the counts, so row 1 moves from queued to sending.
        screen.findViewById(R.id.btn_refresh).performClick();
        assertEquals("2 sms in queue", text(screen, R.id.btn_inQueue));
        assertEquals("1 Sending...", text(screen, R.id.btn_sending));

        int[] buttons = {R.id.btn_inQueue, R.id.btn_sending, R.id.btn_Delivered, R.id.btn_with_error, R.id.btn_Total};
        // Sending maps to status 3 and delivered to 2, so the codes don't follow the button order.
        String[] codes = {"1", "3", "2", "4", "all"};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(codes[i], ((GlobalVariables) RuntimeEnvironment.getApplication()).GetText());
            assertEquals(DisplayContacts.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void marksTooShortAndNonNumericNumbersInvalid() throws Exception {
        sql("insert into SMS_Queue (ID, RecipientName, PhoneNo, Message, Status) values "
                + "(8, 'Four', '1234', 'x', 1), (9, 'Letter', '0300123456a', 'x', 1), (10, 'Sent', '12', 'x', 2)");
        new DbFunctions().MarkInvalidNumbers(RuntimeEnvironment.getApplication());
        // Row 8's four digits pass and it stays queued. Row 9's letter and row 10's two digits are
        // marked 4, row 10 although already delivered, as are rows 3, 4 and 6.
        assertEquals("1:1 2:1 3:4 4:4 5:2 6:4 7:1 8:1 9:4 10:4", statuses());
    }

    private static String text(SmsQueueDetail screen, int id) {
        return ((Button) screen.findViewById(id)).getText().toString();
    }
}
