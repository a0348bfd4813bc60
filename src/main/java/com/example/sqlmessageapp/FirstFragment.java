/*
 * Edits the database connection settings stored in the default SharedPreferences, under the same
 * keys ConnectionClass reads. On load it fills the text fields from the stored values, or the same
 * fallbacks ConnectionClass uses. Save writes all four fields, then tries a connection at once and
 * shows success or the error text. Close starts MainActivity.
 */
package com.example.sqlmessageapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.sql.Connection;
import java.sql.SQLException;

public class FirstFragment extends Fragment {

    TextView txt_msg, txt_ipAddress, txt_db, txt_user, txt_password;
    String ipAddress, database, user, password;
    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {


        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        Button save = getView().findViewById(R.id.btn_save);
        Button close = getView().findViewById(R.id.btn_close);
        txt_ipAddress = getView().findViewById(R.id.txt_ip);
        txt_db = getView().findViewById(R.id.txt_db);
        txt_user = getView().findViewById(R.id.txt_user);
        txt_password = getView().findViewById(R.id.txt_password);
        txt_msg = getView().findViewById(R.id.txt_msg);
        // The same default preferences ConnectionClass reads, so saved values take effect on the
        // next connection.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Fallbacks match those in ConnectionClass, so the fields show what a connection would use
        // when nothing has been saved.
        ipAddress = sharedPreferences.getString("ipAddress", "192.168.10.200");
        txt_ipAddress.setText(ipAddress);
        database = sharedPreferences.getString("database", "SchoolFeeManagement");
        txt_db.setText(database);
        user = sharedPreferences.getString("user", "admin");
        txt_user.setText(user);
        password = sharedPreferences.getString("password", "admin123" );
        txt_password.setText(password);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{

                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    ipAddress = txt_ipAddress.getText().toString();
                    editor.putString("ipAddress", ipAddress);
                    database = txt_db.getText().toString();
                    editor.putString("database", database);
                    user = txt_user.getText().toString();
                    editor.putString("user", user);
                    password = txt_password.getText().toString();
                    editor.putString("password", password);
                    // apply updates the in-memory preferences at once, so the test connection
                    // below already uses the new values.
                    editor.apply();

                    ConnectionClass conStr = new ConnectionClass();
                    // Runs on the main thread; ConnectionClass relaxes StrictMode so the network
                    // call is allowed. Null means the driver could not be loaded or a non-SQL
                    // error occurred.
                    Connection con = conStr.GetConnection(getActivity().getApplicationContext());

                    if (con != null) {
                        txt_msg.setText("Successfull");
                        con.close();
                    } else {
                        txt_msg.setText("Connection Failed");
                    }
                }
                catch (SQLException e){
                    // A connection SQLException carries the driver's message, with SQLState
                    // "Connection Failed".
                    txt_msg.setText(e.toString());
                }
                catch(Exception e){
                    txt_msg.setText(e.toString());
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Starts a new MainActivity rather than only closing this screen.
                    Intent intent = new Intent(getActivity().getApplicationContext(),MainActivity.class);
                    startActivity(intent);
                }
                catch (Exception e) {
                    System.out.println("sharedPreferences 1 " + e);
                }
            }
        });
    }

}
