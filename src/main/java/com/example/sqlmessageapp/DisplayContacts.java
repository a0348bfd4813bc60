package com.example.sqlmessageapp;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisplayContacts extends AppCompatActivity {


    ListView LV_Recipients;
    Button btn_Get,  sendBtn;
    String Message;
    SimpleAdapter MyAdapter;
    ConnectionClass conStr = new ConnectionClass();
    DbFunctions dbFun = new DbFunctions();
    String phone;
    String txt;
    Button CheckAllBtn;
    Button uncheckall;
    CheckedTextView checkedTextView;
    List<Map<String, String>> MessagesList = null;
    ArrayList<String> QueueIDs = new ArrayList<>();
    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_contacts);

        LV_Recipients = findViewById(R.id.LV_Recipients);
        btn_Get = findViewById(R.id.btn_Get);
        sendBtn = findViewById(R.id.sendbtn);

        LV_Recipients.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        sendBtn.setVisibility(View.INVISIBLE);

        checkedTextView = findViewById(R.id.lblID);
        CheckAllBtn = findViewById(R.id.btnCheckAll);
        CheckAllBtn.setVisibility(View.INVISIBLE);
        uncheckall = findViewById(R.id.unchcekall);

        Date d = new Date();

        CheckAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int a = 0 ; a < LV_Recipients.getCount(); a++) {
                    HashMap<String, String> linearLayout = (HashMap<String, String>)MyAdapter.getItem(a);
                     LV_Recipients.setItemChecked(a, true);
                }
            }
        });




        btn_Get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DisplayContacts.this.FillListView("");
            }
        });

        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView lblID = findViewById(R.id.txtSearch);
                // Quotes are doubled so the search text stays inside the SQL string literal
                String searchText = lblID.getText().toString().replace("'", "''");
                DisplayContacts.this.FillListView(" AND (RecipientName like '%" + searchText + "%' or PhoneNo like '%" + searchText + "%') ");
            }
        });

        //Send Button Click Listener
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMsg();
            }
        });


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Contacts");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    @Override   //Toolbar
    public boolean onSupportNavigateUp(){

        onBackPressed();
        return true;

    }

    public void sendMsg(){

        QueueIDs.clear();

        for (int a = 0 ; a < LV_Recipients.getCount(); a++) {

            HashMap<String, String> linearLayout = (HashMap<String, String>)MyAdapter.getItem(a);
            final String xID = linearLayout.get( "ID" );
            final String xPhone = linearLayout.get( "Phone" );
            final String xMsg = linearLayout.get( "Msg" );

          if ( LV_Recipients.isItemChecked(a)) {
                QueueIDs.add(xID);
            }
        }

        if (QueueIDs.isEmpty()) {
            Toast.makeText(DisplayContacts.this, "No Message to Send", Toast.LENGTH_SHORT).show();
            return ;
        }

        String vID = TextUtils.join(", ", QueueIDs);
        dbFun.UpdateSmsQueue(mContext, " Where id in (" + vID +")", 3);

        dbFun.MarkInvalidNumbers(mContext);

        MessagesList.clear();
        MyAdapter.notifyDataSetChanged();

        SendSmsInBackground s = new SendSmsInBackground(DisplayContacts.this, DisplayContacts.this);
        s.doInBackground();

        
    }

    public void uncheckAll(View view){

        for (int a = 0 ; a < LV_Recipients.getCount(); a++) {

            LV_Recipients.setItemChecked(a, false);
        }

    }

    private void FillListView(String SearchText) {

        try {
            DbFunctions dbFun = new DbFunctions();
            mContext = DisplayContacts.this;

            String Search = " where 1=1 ";
            GlobalVariables g=(GlobalVariables)getApplication();
            String item12 =g.GetText();
            if(item12=="1"){
                Search = " where 1=1  AND Status = 1 ";

            }
            else if(item12=="2"){
                Search = " where 1=1  AND Status = 2  ";
            }
            else if(item12=="3"){
                Search = " where 1=1  AND Status =  3 ";
            }
            else if(item12=="4"){
                Search = " where 1=1  AND Status = 4  ";
            }

            Search += SearchText;

            MessagesList = dbFun.GetQueuedMessages(mContext, Search);

            if(MessagesList!=null) {

                String[] from = {"Name", "Phone", "Msg", "ID"};
                int[] to = {R.id.lblID};

                MyAdapter = new SimpleAdapter(this, MessagesList, R.layout.listtemplate, from, to);
                LV_Recipients.setAdapter(MyAdapter);

                sendBtn.setVisibility(View.VISIBLE);
                CheckAllBtn.setVisibility(View.VISIBLE);
                uncheckall.setVisibility(View.VISIBLE);

                btn_Get.setText( "GOT " + (LV_Recipients.getCount()));
                LV_Recipients.setDividerHeight(10);

            }
            else
            {
                Toast.makeText(getApplicationContext(),"Null",Toast.LENGTH_SHORT).show();
            }

        } catch (Exception exception) {
            System.out.println("Exception 1");
        }
    }
}
