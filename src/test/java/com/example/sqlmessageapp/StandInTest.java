package com.example.sqlmessageapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import standin.SmsService;
import standin.SqlServer;

/**
 * Starts the SQL Server stand-in with the schema and the sample rows before each test, points the
 * app's database setting at it and sets up the phone's SMS service, with no SMS sent yet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    SqlServer sqlServer;

    @Before
    public void startStandIns() throws IOException, SQLException {
        sqlServer = new SqlServer(0, "src/main/sql/schema.sql", "stubs/sample.sql");
        preferences().edit().putString("ipAddress", "127.0.0.1:" + sqlServer.getPort()).commit();
        SmsService.install();
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    @After
    public void stopStandIns() throws IOException {
        sqlServer.close();
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs SQL through the app's connection: a select's rows as "first:second" pairs, else the update count. */
    static String sql(String query) throws SQLException {
        try (Connection connection = new ConnectionClass().GetConnection(RuntimeEnvironment.getApplication());
             Statement statement = connection.createStatement()) {
            if (!statement.execute(query)) {
                return String.valueOf(statement.getUpdateCount());
            }
            StringBuilder rows = new StringBuilder();
            for (ResultSet resultSet = statement.getResultSet(); resultSet.next(); ) {
                rows.append(rows.length() > 0 ? " " : "").append(resultSet.getString(1)).append(':').append(resultSet.getString(2));
            }
            return rows.toString();
        }
    }

    /** Each row's ID and Status, by ID. */
    static String statuses() throws SQLException {
        return sql("select ID, Status from SMS_Queue order by ID");
    }
}
