/*
 * Runs the SMS queue queries for the activities, each on its own short-lived connection from
 * ConnectionClass. Callers pass SQL fragments that are appended to fixed query text, so each
 * fragment must begin with a space and a WHERE clause or an AND condition. Status numbers carry
 * the queue state: callers move rows to 3 before sending and back to 1 to retry, and
 * MarkInvalidNumbers sets 4. Failures are logged or dropped, never thrown, so callers see only 0,
 * false, null or an empty or partial list. It also requests the SEND_SMS permission and offers a
 * numeric check.
 */
package com.example.sqlmessageapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbFunctions {
        ConnectionClass conStr = new ConnectionClass();

        /**
         * Counts rows by stepping through the whole result set. Returns 0 when no connection is
         * available. Any exception is swallowed, so the caller gets the count reached before the
         * failure.
         */
        public int GetRowsCount(Context mContext, String Query) {

            int rowsCount = 0;
            try {
                Connection con = conStr.GetConnection(mContext);
                if (con == null)
                    return 0;

                ResultSet rs = GetResultSet(con, Query);

                while (rs.next()) {
                    rowsCount++;
                }

                con.close();
            } catch (SQLException sqlException) {
                sqlException.getMessage();
            } catch (Exception exception) {
                exception.getMessage();
            }
            return rowsCount;
        }

        /**
         * Returns null when the query fails, so callers must not call next() on the result
         * unchecked.
         */
        public ResultSet GetResultSet(Connection con, String Query) {

            try {
                Statement stmt = con.createStatement();
                return stmt.executeQuery(Query);

            } catch (java.sql.SQLException e) {
                Log.e("Connection Error: ", e.getMessage());
            }
            return null;
        }

        /**
         * With affectedRow true, returns the update count, e.g. 3 for three changed rows.
         * Otherwise it runs the statement and returns 0. A failure also returns 0, so 0 alone
         * cannot tell success from error.
         */
        public int DML(Connection con, String Query, boolean affectedRow) {

            try {
                Statement stmt = con.createStatement();

                if (affectedRow) {
                    return stmt.executeUpdate(Query);
                }

                stmt.execute(Query);
                return 0;
            } catch (java.sql.SQLException e) {
                Log.e("Connection Error: ", e.getMessage());
            }
            return 0;
        }

        /**
         * Returns null only when no connection could be opened. After a query error it returns
         * whatever rows were read so far.
         */
        public List<Map<String, String>> GetQueuedMessages(Context mContext, String SearchText) {
            List<Map<String, String>> queuedMessages = new ArrayList<Map<String, String>>();
            try {

                Connection con = conStr.GetConnection(mContext);
                if (con == null)
                    return null;

                // SearchText follows the view name directly, so it must start with a WHERE clause.
                // Each name is prefixed with its position, e.g. "1 = " for the first name
                // alphabetically. A null phone comes back as "0".
                ResultSet rs = GetResultSet(con,"select ID, CONCAT(ROW_NUMBER() OVER(ORDER BY RecipientName),' = ', RecipientName) RecipientName, isnull(PhoneNo, 0) PhoneNo, Message from SMS_Queue_View " + SearchText);
                while (rs.next()) {
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("ID", rs.getString("ID"));
                    item.put("Name",rs.getString("RecipientName"));
                    item.put("Phone", rs.getString("PhoneNo"));
                    item.put("Msg", rs.getString("Message"));
                    queuedMessages.add(item);
                }
                con.close();
            } catch (SQLException e) {
                Log.e("New error 6.1 : ","New error 6.1");
            } catch (Exception exception) {
                Log.e("New error 6.1 : ","New error 6.1");
                Log.e("New error 6.3 : ",exception.getMessage());
            }
            return queuedMessages;

        }

        /**
         * Search follows the status value directly, e.g. status 3 with " Where id in (5, 7)" runs
         * "Update SMS_Queue set Status = 3 Where id in (5, 7)". Returns true only if at least one
         * row changed.
         */
        public boolean UpdateSmsQueue(Context mContext, String Search, int status) {

            try {
                Connection con = conStr.GetConnection(mContext);
                boolean updated = false;
                if (con != null) {
                    String Query = " Update SMS_Queue set Status = " + status + Search;
                    updated = DML(con, Query, true) > 0;
                    con.close();
                }
                return updated;
            } catch (SQLException sqlException) {
                Log.e("SQL UpdateSmsQueue()", sqlException.getMessage() );
            } catch (Exception exception) {
                Log.e("Error UpdateSmsQueue()", exception.getMessage() );
            }
            return false;
        }

        public boolean MarkInvalidNumbers( Context mContext) {

            try {

                Connection con = conStr.GetConnection(mContext);
                boolean updated = false;
                if (con != null) {
                    // Status 4 goes to rows whose phone is not numeric or is shorter than 4
                    // characters. A null phone becomes "0", length 1, so it is marked too.
                    String Query = " Update SMS_Queue set Status = 4 where ID in " +
                                                           "(select ID from SMS_Queue_View " +
                                                           "where LEN(ISNULL(PhoneNo, 0)) < 4 " +
                                                           "OR ISNUMERIC(PhoneNo) = 0) ";

                    System.out.println(Query);
                    Log.e("Query", "Query");

                    updated = DML(con, Query, true) > 0;
                    con.close();
                }
                return updated;
            } catch (SQLException sqlException) {
                Log.e("SQL UpdateSmsQueue()", sqlException.getMessage() );
            } catch (Exception exception) {
                Log.e("Error UpdateSmsQueue()", exception.getMessage() );
            }
            return false;
        }

        /**
         * Asks only when SEND_SMS is not yet granted, using request code 0.
         */
        public void GetPermissions(Context mContext, Activity mActivity) {

            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.SEND_SMS},
                        0);

            }
        }

        /**
         * True when Double.parseDouble accepts the text, e.g. "12.5" gives true and "abc" or null
         * gives false.
         */
        public boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

}
