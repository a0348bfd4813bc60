package com.example.sqlmessageapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TreeSet;

public class DisplayContactsTest extends StandInTest {

    @Test
    public void listsSearchesChecksAndQueuesTheCheckedRows() throws Exception {
        SmsQueueDetail detail = Robolectric.setupActivity(SmsQueueDetail.class);
        detail.findViewById(R.id.btn_inQueue).performClick();
        // Starting the screen from the intent the queue button sent keeps that button's status
        // code, 1, for queued rows.
        DisplayContacts screen = Robolectric.buildActivity(DisplayContacts.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.LV_Recipients);

        screen.findViewById(R.id.btn_Get).performClick();
        // Opening SmsQueueDetail marked rows 3, 4 and 6 invalid, which leaves rows 1, 2 and 7
        // queued, hence GOT 3.
        assertEquals("GOT 3", ((Button) screen.findViewById(R.id.btn_Get)).getText().toString());
        assertEquals("1 = Ali, 2 = Sara, 3 = Usman", names(list));
        ((TextView) screen.findViewById(R.id.txtSearch)).setText("SARA");
        // SARA finding Sara shows the search ignores case.
        screen.findViewById(R.id.btn_search).performClick();
        assertEquals("1 = Sara", names(list));
        ((TextView) screen.findViewById(R.id.txtSearch)).setText("4445");
        // 4445 matches part of Usman's phone number (row 7), so numbers are searched too.
        screen.findViewById(R.id.btn_search).performClick();
        assertEquals("1 = Usman", names(list));

        screen.findViewById(R.id.btn_Get).performClick();
        screen.findViewById(R.id.btnCheckAll).performClick();
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1) && list.isItemChecked(2));
        screen.findViewById(R.id.unchcekall).performClick();
        assertFalse(list.isItemChecked(0) || list.isItemChecked(1) || list.isItemChecked(2));
        screen.findViewById(R.id.sendbtn).performClick();
        assertEquals("No Message to Send", ShadowToast.getTextOfLatestToast());

        // Only position 1 is checked, so only its row, ID 2 here, moves to status 3; the list is
        // empty after sending.
        list.performItemClick(null, 1, 0);
        screen.findViewById(R.id.sendbtn).performClick();
        assertEquals("1:1 2:3 3:4 4:4 5:2 6:4 7:1", statuses());
        assertEquals(0, list.getCount());
    }

    @Test
    public void listsOnlyTheChosenStatus() throws Exception {
        // ID % 4 + 1 spreads the seven rows over statuses 1 to 4: ID 4 gets 1, IDs 1 and 5 get 2,
        // 2 and 6 get 3, and 3 and 7 get 4, matching shown.
        sql("update SMS_Queue set Status = ID % 4 + 1");
        String[] codes = {"1", "2", "3", "4", "all"};
        String[] shown = {"1 = Hina", "1 = Ali, 2 = Omar", "1 = Sara, 2 = Zara", "1 = Bilal, 2 = Usman",
                "1 = Ali, 2 = Bilal, 3 = Hina, 4 = Omar, 5 = Sara, 6 = Usman, 7 = Zara"};
        for (int i = 0; i < codes.length; i++) {
            ((GlobalVariables) RuntimeEnvironment.getApplication()).SetText(codes[i]);
            DisplayContacts screen = Robolectric.setupActivity(DisplayContacts.class);
            screen.findViewById(R.id.btn_Get).performClick();
            assertEquals(shown[i], names(screen.findViewById(R.id.LV_Recipients)));
        }
    }

    /** The names shown, numbered by name, in that order: the rows themselves come in no set order. */
    private static String names(ListView list) {
        // A TreeSet orders the labels as strings, which follows their numbers only while there are
        // fewer than ten, and it merges equal labels.
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("Name"));
        }
        return String.join(", ", names);
    }
}
