package com.example.sqlmessageapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;

public class ConfigurationTest extends StandInTest {

    @Test
    public void savesTheSettingsAndTriesTheConnection() throws Exception {
        Configuration screen = Robolectric.setupActivity(Configuration.class);
        TextView address = screen.findViewById(R.id.txt_ip);
        TextView message = screen.findViewById(R.id.txt_msg);
        assertEquals("127.0.0.1:" + sqlServer.getPort(), address.getText().toString());
        assertEquals("admin", ((TextView) screen.findViewById(R.id.txt_user)).getText().toString());

        ((TextView) screen.findViewById(R.id.txt_db)).setText("SmsQueue");
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("Successfull", message.getText().toString());

        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the save's connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        address.setText("127.0.0.1:" + closedPort);
        screen.findViewById(R.id.btn_save).performClick();
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("java.sql.SQLException"));

        // The second screen shows the failing address and the database name, so saving stores the
        // settings even when the connection fails.
        Configuration again = Robolectric.setupActivity(Configuration.class);
        assertEquals("127.0.0.1:" + closedPort, ((TextView) again.findViewById(R.id.txt_ip)).getText().toString());
        assertEquals("SmsQueue", ((TextView) again.findViewById(R.id.txt_db)).getText().toString());

        again.findViewById(R.id.btn_close).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
