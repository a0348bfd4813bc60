/*
 * Settings screen that stores two string preferences in the default SharedPreferences. These are
 * "minutes_check_sms_queue", a number of minutes checked with isNumeric on save, and
 * "sms_auto_send", "yes" or "no" from a checkbox. onCreate shows the stored values, and the save
 * button and onCheckboxClicked write them back with apply. Both values are kept as strings, so
 * readers must parse or compare them as text.
 */
package com.example.sqlmessageapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SmsSettings extends AppCompatActivity {
    /**
     * Set in onCreate and shared by the save listener and onCheckboxClicked, so both write to the
     * same default preference store.
     */
    SharedPreferences sharedPreferences;
    private Context mContext;
    TextView txt_minutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_settings);

        mContext = this;
        txt_minutes = findViewById(R.id.txt_minutes);
        sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(mContext);
        // "2" is shown when no value has been saved yet.
        String minutes_check_queue = sharedPreferences.getString("minutes_check_sms_queue", "2");
        txt_minutes.setText(minutes_check_queue);

        Button save = findViewById(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                String minutes = txt_minutes.getText().toString();
                DbFunctions dbFunctions = new DbFunctions();
                // Non-numeric input clears the field and leaves the previously stored value
                // unchanged.
                if(dbFunctions.isNumeric(minutes)) {
                    editor.putString("minutes_check_sms_queue", minutes);
                    editor.apply();
                    Toast.makeText(mContext, "Successfully saved", Toast.LENGTH_LONG).show();
                } else {
                    txt_minutes.setText("");
                    Toast.makeText(mContext, "Only numbers are allowed", Toast.LENGTH_LONG).show();
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("SMS Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        String sms_auto_send = sharedPreferences.getString("sms_auto_send", "no");
        CheckBox chk_allow_auto = findViewById(R.id.chk_allow_auto);

        // Any stored value other than "yes", including the "no" default, leaves the box unchecked.
        switch(sms_auto_send) {
            case "yes":
                chk_allow_auto.setChecked(true);
                break;
            case "no":
                chk_allow_auto.setChecked(false);
                break;
            default:
                chk_allow_auto.setChecked(false);
        }

    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /**
     * No listener is set in this code; this public method taking a View has the form of a layout
     * onClick handler. It writes "yes" or "no" immediately, without the save button.
     */
    public void onCheckboxClicked(View v) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if(((CheckBox) v).isChecked()) {
            editor.putString("sms_auto_send", "yes");
        } else {
            editor.putString("sms_auto_send", "no");
        }
        editor.apply();
    }

}
