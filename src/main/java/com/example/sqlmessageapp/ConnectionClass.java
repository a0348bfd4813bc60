/*
 * Opens a JDBC connection to a SQL Server database through the jTDS driver. It reads the host,
 * database name, user and password from the app's default SharedPreferences, with fixed fallbacks
 * when a key is missing. A SQL error is logged and rethrown as a new SQLException whose SQLState
 * is "Connection Failed". Any other failure is logged and null comes back, so callers must handle
 * both outcomes.
 */
package com.example.sqlmessageapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionClass {

        public String ip, db, DBUserNameStr, DBPasswordStr;

        public Connection GetConnection(Context mContext) throws SQLException {
            // Permits every operation on the calling thread, so the network call below is not
            // rejected when a caller runs it on the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Connection conn = null;
            try {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                String ip = sharedPreferences.getString("ipAddress", "192.168.10.200");
                String db = sharedPreferences.getString("database", "SchoolFeeManagement");
                String username = sharedPreferences.getString("user", "admin");
                String password = sharedPreferences.getString("password", "admin123");

                // Loading the class registers the jTDS driver with DriverManager before the URL is
                // resolved.
                Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();

                String ConnectionURL = "jdbc:jtds:sqlserver://" + ip + ";databaseName=" + db + ";user=" + username + ";password=" + password + ";";
                conn = DriverManager.getConnection(ConnectionURL);

            }
            // catch block to handle the SQLException
            catch (SQLException se) {
                Log.e("error here 13.11 : ",se.getMessage());
                Log.e("error here 13.... : ",se.getSQLState());
                throw new SQLException(se.getMessage(), "Connection Failed");
            }
            catch (ClassNotFoundException e) {
                Log.e("error here 14 : ","error here 14");
            } catch (Exception e) {
                Log.e("error here 15.7 : ",e.toString());
            }
            // Still null when the driver class is missing or a non-SQL exception was caught.
            return conn;
        }
    }
