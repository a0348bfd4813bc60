/*
 * Serves as the main screen and, when the "sms_auto_send" preference is "yes", runs automatic
 * sending on a worker thread with its own Looper. That thread first resets rows left at status 3
 * back to 1, then starts a self-restarting CountDownTimer whose ticks call AutoSmsSettings. Each
 * tick checks whether any rows are still at status 3. If none are, it marks invalid numbers, moves
 * status 1 rows to 3 and, if any moved, runs SendSmsInBackground. onDestroy quits the worker's
 * Looper, which stops the timer. The menu opens the settings screens, and a button opens the queue
 * detail.
 */
package com.example.sqlmessageapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.sql.Connection;

public class MainActivity extends AppCompatActivity {

    ConnectionClass conStr = new ConnectionClass();
    DbFunctions dbFun = new DbFunctions();

    /**
     * Set in onCreate before the worker starts, so the worker thread always sees it.
     */
    private Context mContext;
    AutoSmsRunnable autoSmsRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        mContext = MainActivity.this;

        // Read once per creation; changing the preference takes effect the next time the activity
        // is created.
        if (isAllowedAutoSMS()) {

            Log.e(getClass().getSimpleName(), "onCreate()");

            autoSmsRunnable = new AutoSmsRunnable( "Thread-1");
            autoSmsRunnable.start();

        }


        Button btn = findViewById(R.id.btn_queue_detail);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SmsQueueDetail.class);
                MainActivity.this.startActivity(intent);
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

    }


    class AutoSmsRunnable implements Runnable {
        private Thread thread;
        private String threadName;
        /**
         * volatile because run writes it on the worker thread while quit reads it on the main
         * thread.
         */
        private volatile Looper looper;

        AutoSmsRunnable(String name) {
            threadName = name;
        }

        public void run() {
            // CountDownTimer posts through a Handler, which needs a Looper on the creating thread,
            // so timer callbacks and AutoSmsSettings run on this worker.
            Looper.prepare();
            looper = Looper.myLooper();
            try {
                    // Rows still at status 3 from an earlier run go back to 1, so a later tick can
                    // pick them up again.
                    dbFun.UpdateSmsQueue(mContext, " Where Status = 3 ", 1);
                    AutoSmsTimer();
                Thread.sleep(50);
            } catch (InterruptedException e) {
                System.out.println("Thread " + threadName + " interrupted.");
            }
            // Blocks here, running timer callbacks, until quit() ends the loop.
            Looper.loop();
        }

        public void start() {
            // Guards against starting a second worker from the same instance.
            if (thread == null) {
                thread = new Thread(this, threadName);
                thread.start();
            }
        }

        // Ends the loop, and with it the timers that run on this thread
        public void quit() {
            if (looper != null)
                looper.quit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (autoSmsRunnable != null)
            autoSmsRunnable.quit();
    }

    // Checks the queue at the configured interval; the timer restarts itself when it finishes
    private void AutoSmsTimer(){

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            String minutes = sharedPreferences.getString("minutes_check_sms_queue", "5");


            // Duration and interval are equal, e.g. "5" gives 300000 ms for both; the stored value
            // must parse as a whole number.
            new CountDownTimer(Long.parseLong(minutes) * 60000, Long.parseLong(minutes) * 60000) {
            @Override
            public void onTick(long millisUntilFinished) {

                MainActivity.this.AutoSmsSettings();
            }
            @Override
            public void onFinish() {
                 // Restarts the same timer, so the cycle keeps repeating until the Looper quits.
                 this.start();
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.example_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.db_settings:
                startActivity(new Intent(getApplicationContext(), Configuration.class));
                return true;
            case R.id.sms_settings:
                startActivity(new Intent(getApplicationContext(), SmsSettings.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean isAllowedAutoSMS() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Only the exact text "yes" enables automatic sending; a missing key counts as "no".
        String autoSms = sharedPreferences.getString("sms_auto_send", "no" );
        switch (autoSms) {
            case "yes":
                return true;
            default:
                return false;
        }
    }

    private void AutoSmsSettings() {

        try {
            Log.e("in yes : ","in yes : ");
            // This connection serves only the promote update below; the other helpers open their
            // own.
            Connection conn = conStr.GetConnection(mContext);
            Log.e("in yes 1: ","in yes 1: ");

            // Rows still at 3 mean the previous batch is not finished, so a new batch starts only
            // when the count is 0.
            int PendingSms = dbFun.GetRowsCount(mContext, "Select ID from SMS_Queue where Status = 3");
            if (PendingSms <= 0) {

                // Runs first, so rows with unusable numbers move to 4 and are no longer at 1 when
                // rows are promoted.
                dbFun.MarkInvalidNumbers(mContext);
                String Query = "update SMS_Queue set Status = 3 where Status = 1";

                // E.g. three rows moving from 1 to 3 give 3 > 0, and sending starts; 0 rows skips
                // it.
                if(dbFun.DML(conn, Query, true) > 0) {

                    new SendSmsInBackground(MainActivity.this, MainActivity.this).doInBackground();

                    Log.e("in PendingTosendSms", "in PendingTosendSms");
                }
            }
            conn.close();


        } catch (java.sql.SQLException exception) {
            Log.e("SQLException : ",exception.getMessage());
        } catch (Exception exception) {
            Log.e("AutoSmsSettings Error:" ,exception.getMessage());
        }
    }
}
