/*
 * Shows queued messages from the database and lets the user pick which to send. FillListView
 * builds a WHERE clause from the status text held in GlobalVariables plus optional search text,
 * then binds the rows to a multiple-choice list. sendMsg collects the checked row IDs and sets
 * them to status 3. It then marks invalid numbers as status 4, empties the list and runs
 * SendSmsInBackground. FillListView must run first, because it creates MyAdapter and MessagesList
 * and sets mContext; the send and check-all buttons stay hidden until it succeeds.
 */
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
    /**
     * Null until the first successful load; afterwards it is the list that MyAdapter displays.
     */
    List<Map<String, String>> MessagesList = null;
    /**
     * Rebuilt on every send from the rows checked at that moment.
     */
    ArrayList<String> QueueIDs = new ArrayList<>();
    /**
     * Set in FillListView and reused by sendMsg for its database calls.
     */
    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_contacts);

        LV_Recipients = findViewById(R.id.LV_Recipients);
        btn_Get = findViewById(R.id.btn_Get);
        sendBtn = findViewById(R.id.sendbtn);

        // Multiple choice lets isItemChecked report each row on its own in sendMsg.
        LV_Recipients.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Kept hidden until a load succeeds, since sendMsg reads MyAdapter and MessagesList.
        sendBtn.setVisibility(View.INVISIBLE);

        checkedTextView = findViewById(R.id.lblID);
        CheckAllBtn = findViewById(R.id.btnCheckAll);
        CheckAllBtn.setVisibility(View.INVISIBLE);
        uncheckall = findViewById(R.id.unchcekall);

        CheckAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int a = 0 ; a < LV_Recipients.getCount(); a++) {
                     LV_Recipients.setItemChecked(a, true);
                }
            }
        });




        btn_Get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty fragment lists every row that matches the status filter alone.
                DisplayContacts.this.FillListView("");
            }
        });

        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView txtSearch = findViewById(R.id.txtSearch);
                // Quotes are doubled so the search text stays inside the SQL string literal
                String searchText = txtSearch.getText().toString().replace("'", "''");
                // The fragment starts with AND so it extends the " where 1=1 ..." base, matching
                // the text anywhere in the name or the phone number.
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


        Toolbar toolbar = findViewById(R.id.toolbar);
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

            // Adapter items are the HashMaps built by GetQueuedMessages, so the cast and the "ID"
            // key hold.
            HashMap<String, String> row = (HashMap<String, String>)MyAdapter.getItem(a);
            final String id = row.get( "ID" );

          if ( LV_Recipients.isItemChecked(a)) {
                QueueIDs.add(id);
            }
        }

        if (QueueIDs.isEmpty()) {
            Toast.makeText(DisplayContacts.this, "No Message to Send", Toast.LENGTH_SHORT).show();
            return ;
        }

        // E.g. checked IDs 5 and 7 give " Where id in (5, 7)", and those rows move to status 3.
        dbFun.UpdateSmsQueue(mContext, " Where id in (" + TextUtils.join(", ", QueueIDs) +")", 3);

        // Runs after the status 3 update, so any chosen row with an unusable number ends at 4
        // instead.
        dbFun.MarkInvalidNumbers(mContext);

        // MyAdapter was built over MessagesList, so clearing it and notifying empties the visible
        // list.
        MessagesList.clear();
        MyAdapter.notifyDataSetChanged();

        new SendSmsInBackground(DisplayContacts.this, DisplayContacts.this).doInBackground();

        
    }

    public void uncheckAll(View view){

        for (int a = 0 ; a < LV_Recipients.getCount(); a++) {

            LV_Recipients.setItemChecked(a, false);
        }

    }

    /**
     * The == checks compare the stored text by reference with the four literals. When none
     * matches, the filter stays " where 1=1 " and rows of every status are listed.
     */
    private void FillListView(String SearchText) {

        try {
            mContext = DisplayContacts.this;

            // "1=1" lets each later condition, status or search, begin with AND.
            String Search = " where 1=1 ";
            GlobalVariables g=(GlobalVariables)getApplication();
            String status =g.GetText();
            if(status=="1"){
                Search = " where 1=1  AND Status = 1 ";

            }
            else if(status=="2"){
                Search = " where 1=1  AND Status = 2  ";
            }
            else if(status=="3"){
                Search = " where 1=1  AND Status =  3 ";
            }
            else if(status=="4"){
                Search = " where 1=1  AND Status = 4  ";
            }

            Search += SearchText;

            MessagesList = dbFun.GetQueuedMessages(mContext, Search);

            // Null here means no connection could be opened.
            if(MessagesList!=null) {

                String[] from = {"Name", "Phone", "Msg", "ID"};
                // Only one target view is given, so only the first key, "Name", is shown per row,
                // e.g. "1 = " plus the recipient.
                int[] to = {R.id.lblID};

                MyAdapter = new SimpleAdapter(this, MessagesList, R.layout.listtemplate, from, to);
                LV_Recipients.setAdapter(MyAdapter);

                sendBtn.setVisibility(View.VISIBLE);
                CheckAllBtn.setVisibility(View.VISIBLE);
                uncheckall.setVisibility(View.VISIBLE);

                // E.g. 12 loaded rows turn the button text into "GOT 12".
                btn_Get.setText( "GOT " + (LV_Recipients.getCount()));
                LV_Recipients.setDividerHeight(10);

            }
            else
            {
                Toast.makeText(getApplicationContext(),"Null",Toast.LENGTH_SHORT).show();
            }

        } catch (Exception exception) {
            // Any failure while loading is printed only; the list keeps its previous state.
            System.out.println("Exception 1");
        }
    }
}
