/*
 * Dashboard activity that shows how many SMS_Queue_View rows are at each Status and opens
 * DisplayContacts for one group. onCreate requests permissions, calls MarkInvalidNumbers, then
 * fills each button's label with a row count; the refresh button re-counts. Each list button
 * stores a status code on the application object before starting DisplayContacts. The codes are
 * "1" in queue, "3" sending, "2" delivered, "4" invalid numbers and "all" for every row. These
 * match the Status values counted in QueueStatus.
 */
package com.example.sqlmessageapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SmsQueueDetail extends AppCompatActivity {
    GlobalVariables global = new GlobalVariables();
    ConnectionClass conStr = new ConnectionClass();
    DbFunctions DbFun = new DbFunctions();
    private Context mContext;
    String Message, phone, txt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_queue_detail);
        mContext = this;
        // Counts are taken only after MarkInvalidNumbers has run, so any rows it changes show up
        // in the first labels.
        DbFun.GetPermissions(this, SmsQueueDetail.this);
        DbFun.MarkInvalidNumbers(SmsQueueDetail.this);
        QueueStatus();

        ImageButton btn_refresh = findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                QueueStatus();
            }
        });

        Button btn_inQueue = findViewById(R.id.btn_inQueue);
        btn_inQueue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // start new activity here
                GlobalVariables globalVariables = (GlobalVariables) getApplication();
                globalVariables.SetText("1");
                Intent intent = new Intent(getApplicationContext(), DisplayContacts.class);
                startActivity(intent);
            }
        });
        Button btn_sending = findViewById(R.id.btn_sending);
        btn_sending.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // start new activity here
                GlobalVariables globalVariables = (GlobalVariables) getApplication();
                // "3" is the status that SendSmsInBackground reads and sends.
                globalVariables.SetText("3");
                Intent intent = new Intent(getApplicationContext(), DisplayContacts.class);
                startActivity(intent);
            }
        });

        Button btn_Delivered = findViewById(R.id.btn_Delivered);
        btn_Delivered.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // start new activity here
                GlobalVariables globalVariables = (GlobalVariables) getApplication();
                globalVariables.SetText("2");
                Intent intent = new Intent(getApplicationContext(), DisplayContacts.class);
                startActivity(intent);
            }
        });
        Button btn_with_error = findViewById(R.id.btn_with_error);
        btn_with_error.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // start new activity here
                GlobalVariables globalVariables = (GlobalVariables) getApplication();
                globalVariables.SetText("4");
                Intent intent = new Intent(getApplicationContext(), DisplayContacts.class);
                startActivity(intent);
            }
        });
        Button btn_Total = findViewById(R.id.btn_Total);
        btn_Total.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // start new activity here
                GlobalVariables globalVariables = (GlobalVariables) getApplication();
                globalVariables.SetText("all");
                Intent intent = new Intent(getApplicationContext(), DisplayContacts.class);
                startActivity(intent);
            }
        });


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("SMS Queue Detail");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    /**
     * Runs five count queries on the calling thread each time; it is called from onCreate and from
     * the refresh button.
     */
    private void QueueStatus() {
        Button btn_inQueue = findViewById(R.id.btn_inQueue);
        ButtonsText(btn_inQueue, "select 1 from SMS_Queue_View  where Status = 1  ", " sms in queue");

        Button btn_Sending = findViewById(R.id.btn_sending);
        ButtonsText(btn_Sending, "select 1 from SMS_Queue_View  where Status = 3  ", " Sending...");

        Button btn_Delivered = findViewById(R.id.btn_Delivered);
        ButtonsText(btn_Delivered, "select 1 from SMS_Queue_View  where Status = 2 ", " SMS Delivered");

        Button btn_with_error = findViewById(R.id.btn_with_error);
        ButtonsText(btn_with_error, "select 1 from SMS_Queue_View  where Status = 4 ", " Invalid Numbers");

        Button btn_Total = findViewById(R.id.btn_Total);
        // No Status filter, so this counts every row, whatever its status.
        ButtonsText(btn_Total, "select 1 from SMS_Queue_View ", " All SMS");


    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /**
     * Puts the row count in front of the label; for example, 12 rows with " sms in queue" shows
     * "12 sms in queue".
     */
    private void ButtonsText(Button btn, String query,  String label) {
        int rows = DbFun.GetRowsCount(SmsQueueDetail.this, query);
        btn.setText(rows + label);
    }

}
