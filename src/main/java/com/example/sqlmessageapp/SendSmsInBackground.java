/*
 * Sends the queued SMS rows whose Status is 3, in timed batches within a per-minute and per-day
 * limit. The constructor opens a connection, and doInBackground reads the rows into three parallel
 * lists over that connection, closes it and starts SmsTimer. SmsTimer reads fresh limits and runs
 * a two-minute CountDownTimer. Each tick calls SendMessages, which sends rows from the front of
 * the lists and updates their status in the database. When the lists empty, the timer is
 * cancelled; otherwise onFinish starts another round, so doInBackground must be called only once
 * per instance.
 */
package com.example.sqlmessageapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

public class SendSmsInBackground {
    ConnectionClass conStr = new ConnectionClass();
    DbFunctions dbFun = new DbFunctions();
    // SMS DivideMessage
    private static final String ACTION_SMS_DELIVERED = "SMS_DELIVERED";
    private static final String ACTION_SMS_SENT = "SMS_SENT";
    private static final String EXTRA_MESSAGE_PART = "msg_part";
    private Context mContext;
    private Activity mActivity;

    /**
     * Used only by doInBackground, which closes it; SmsLimits opens a connection of its own.
     */
    Connection connection;

    SharedPreferences sharedPreferences;
    /**
     * QueueIDs, numbers and messages are parallel: index i in each refers to the same queue row,
     * so every add and remove must touch all three at the same index.
     */
    ArrayList<String> QueueIDs;
    ArrayList<String> numbers;
    ArrayList<String> messages;
    /**
     * Kept as strings and parsed with Integer.parseInt at each use; SmsTimer overwrites these "0"
     * defaults before the first SendMessages call.
     */
    String PerMinutesSMS = "0", PerDaySMS = "0", PerSmsDelay = "0";
    /**
     * Millisecond units: Second scales the per-SMS delay and Minute sets the timer's interval and
     * length.
     */
    long Second = 1000, Minute = 1000 * 60,
            Hour = Minute * 60, Day = 12 * Hour;
    int CountSmsToday = 0;

    /**
     * The lists are created after GetConnection returns, so if it throws, the error is logged and
     * the lists stay null.
     */
    public SendSmsInBackground(Context mContext, Activity mActivity) {
        try {
            this.mContext = mContext;
            this.mActivity = mActivity;

            connection =  conStr.GetConnection(mContext);
            QueueIDs = new ArrayList<>();
            numbers = new ArrayList<>();
            messages = new ArrayList<>();
        } catch (SQLException ex) {
            Log.e("SendSmsInBackground", ex.getMessage());

        } catch (Exception ex) {
            Log.e("SendSmsInBackground", ex.getMessage());

        }
    }


    /**
     * isnull turns a missing PhoneNo into "0", so no null number reaches DeliverMessage.
     */
    protected void doInBackground() {
        try {
            String query = "select ID, isnull(PhoneNo, 0) PhoneNo, Message from SMS_Queue_View where Status = 3 ";
            ResultSet resultSet = dbFun.GetResultSet(connection, query);
            while (resultSet.next()) {
                QueueIDs.add(resultSet.getString("ID"));
                numbers.add(resultSet.getString("PhoneNo"));
                messages.add(resultSet.getString("Message"));
                Log.e("in while : ", "in while : ");
            }
            // The field connection is closed here, so a second call on this instance would query a
            // closed connection and end in the catch blocks.
            connection.close();
            Log.e("doInBackground started", "sending process starts");
            SmsTimer();
        } catch (SQLException ex) {
            Log.e("doInBackground", ex.getMessage());

        } catch (Exception ex) {
            Log.e("doInBackground", ex.getMessage());

        }
    }

    /**
     * Limits are re-read at the start of every round, so changes to SMS_Limits take effect at the
     * next two-minute round.
     */
    private void SmsTimer() {
        String[] SmsLimits = SmsLimits(mContext);
        PerMinutesSMS = SmsLimits[0];
        PerDaySMS = SmsLimits[1];
        PerSmsDelay = SmsLimits[2];
        new CountDownTimer(Minute * 2, Minute) {

            public void onTick(long millisUntilFinished) {
                Log.e("onTick...", "onTick...");
                SendMessages();
                // Cancelling stops further ticks and onFinish, so no new round starts once every
                // row is handled.
                if (numbers.size() == 0) {
                    Log.e("Canceled... ", "Canceled... ");
                    cancel();
                }
            }

            public void onFinish() {
                Log.e("onFinish...", "onFinish...");
                // Allow next batch of messages...
                if (numbers.size() > 0)
                     SmsTimer();
            }
        }.start();
    }

    /**
     * Example: PerMinutesSMS "10" with 25 rows sends rows 1–10 and breaks, leaving 15 for the next
     * tick. With "0", ++sent never equals 0, so every row is tried in one call.
     */
    private void SendMessages() {
        // A sent row leaves the lists, so i stays 0 and the next row moves up to it; sent counts the
        // rows of this round.
        for (int i = 0, sent = 0; i < QueueIDs.size(); ) {
            try {
                // Checked before each row, and each allowed check counts one SMS. On refusal the
                // rows stay in the lists, so later ticks and rounds try again.
                if (!isAllowedPerDaySMS()) {
                    Toast.makeText(mContext, "Limit of the day is finished", Toast.LENGTH_LONG).show();
                    return;
                }
                Log.e("sending sms...", numbers.get(i));
                boolean delivered = DeliverMessage(numbers.get(i), messages.get(i));
                Log.e("sending sms 2...", messages.get(i));
                // The row is marked status 2 once DeliverMessage has sent it; when sending threw,
                // it goes back to the queue (status 1) to be sent again.
                dbFun.UpdateSmsQueue(mContext, " Where ID = " + QueueIDs.get(i), delivered ? 2 : 1);
                // Example: PerSmsDelay "5" sleeps 5 × 1000 = 5000 ms after each row, before it is
                // removed from the lists.
                Thread.sleep(Integer.parseInt(PerSmsDelay) * Second);
                QueueIDs.remove(i);
                numbers.remove(i);
                messages.remove(i);
                if (Integer.parseInt(PerMinutesSMS) == ++sent)
                    break;
            } catch (InterruptedException ex) {
                Log.e("Error while sending sms", ex.getMessage());
            }
        }
    }

    /**
     * Keeps a per-day count in shared preferences and returns false once it has reached PerDaySMS.
     * Every allowed call adds one to the stored count.
     */
    private boolean isAllowedPerDaySMS() {
        sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(mContext);
        Calendar c = Calendar.getInstance();
        // c is one day back, and the default StartedOn is that same date. Both sides of the
        // comparison below are shifted by a day, so a first-ever call takes the same-day branch
        // with a count of 0.
        c.add(Calendar.DAY_OF_MONTH, -1);
        Date date = new Date(c.getTimeInMillis());

        String StartedOn = sharedPreferences.getString("StartedOn", date.toString());
        CountSmsToday = Integer.parseInt(sharedPreferences.getString("CountSmsToday", "0"));
        // valueOf accepts the yyyy-mm-dd text that Date.toString writes, which is the only form
        // stored under StartedOn.
        Date date1 = java.sql.Date.valueOf(StartedOn);
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);

        boolean f = true;
        // Same calendar day as the stored start date
        if (c.get(Calendar.YEAR) == c1.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == c1.get(Calendar.DAY_OF_YEAR)) {
            // Example: PerDaySMS 450 and a stored count of 449 allows the SMS and stores 450. The
            // next call finds 450 < 450 false and returns false.
            if (CountSmsToday < Integer.parseInt(PerDaySMS)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                CountSmsToday = CountSmsToday + 1;
                editor.putString("StartedOn", new Date(c.getTimeInMillis()).toString());
                editor.putString("CountSmsToday", Integer.toString(CountSmsToday));
                editor.apply();
            } else
                f = false;
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("StartedOn", new Date(c.getTimeInMillis()).toString());
            // A new day restarts the count at 1, counting the SMS being allowed now.
            editor.putString("CountSmsToday", Integer.toString(CountSmsToday = 1));
            editor.apply();
        }
        return  f;
    }

    // Divide the message if exceeds the limit
    private boolean DeliverMessage(String SendTo, String Message) {
        // Divide the message in multiple messages if length is greater
        try {
            // Splits long text into parts and sends them as one multipart message, with a sent and
            // a delivery intent per part. Errors are logged and the caller gets false.
            final SmsManager sm = SmsManager.getDefault();
            final ArrayList<String> parts = sm.divideMessage(Message);
            final int numParts = parts.size();

            final ArrayList<PendingIntent> sentIntents = new ArrayList<>(numParts);
            final ArrayList<PendingIntent> deliveryIntents = new ArrayList<>(
                    numParts);

            for (int i = 0; i < numParts; i++) {
                // Message sent
                Intent sentIntent = new Intent(ACTION_SMS_SENT).putExtra(
                        EXTRA_MESSAGE_PART, i);
                // The sent and delivered intents share request code i but have different actions,
                // so they are separate PendingIntents.
                sentIntents.add(PendingIntent.getBroadcast(mContext, i,
                        sentIntent, PendingIntent.FLAG_ONE_SHOT));
                // Message delivered
                Intent deliveredIntent = new Intent(ACTION_SMS_DELIVERED)
                        .putExtra(EXTRA_MESSAGE_PART, i);
                deliveryIntents.add(PendingIntent.getBroadcast(mContext, i,
                        deliveredIntent, PendingIntent.FLAG_ONE_SHOT));

            }
            sm.sendMultipartTextMessage(SendTo, null, parts,
                    sentIntents, deliveryIntents);
            // true only means sendMultipartTextMessage returned without throwing, not that the
            // network delivered the text.
            return true;
        }catch (IllegalArgumentException e) {
            Log.e("DeliverMessage", e.getMessage());
        } catch (Exception ex) {
            Log.e("Error in DeliverMessage", ex.getMessage());

        }
        return false;
    }

    /**
     * Returns {per minute, per day, delay seconds}. Null columns become 10, 450 and 5, and so do
     * all three with no connection or no row.
     */
    public String[] SmsLimits(Context context)
    {
        String[] SmsInfo = {"10", "450", "5"};
        try {
            // A connection of its own, so this works after doInBackground has closed the field
            // connection.
            Connection connection = conStr.GetConnection(context);
            if (connection == null)
                return SmsInfo;
            String query = " select top 1 isnull(PerMinutesSMS, 10) PerMinutesSMS, ISNULL(PerDaySMS, 450) PerDaySMS, ISNULL(PerSmsDelay, 5) PerSmsDelay from SMS_Limits ";
            ResultSet resultSet = dbFun.GetResultSet(connection, query);
            // "top 1" limits the result to one row, so this loop copies the values once at most.
            while (resultSet.next()) {
                SmsInfo[0] = resultSet.getString("PerMinutesSMS");
                SmsInfo[1] = resultSet.getString("PerDaySMS");
                SmsInfo[2] = resultSet.getString("PerSmsDelay");
            }
            connection.close();
        } catch (SQLException ex) {
            Log.e("SQL Error SmsLimits ", ex.getMessage());

        } catch (Exception ex) {
            Log.e("Error in SmsLimits ", ex.getMessage());

        }
        return SmsInfo;
    }
}
