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
    String txt_ipAddress_key, txt_db_key, txt_user_key, txt_password_key;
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


        Button save = (Button) getView().findViewById(R.id.btn_save);
        Button close = (Button) getView().findViewById(R.id.btn_close);
        txt_ipAddress = (TextView) getView().findViewById(R.id.txt_ip);
        txt_db = (TextView) getView().findViewById(R.id.txt_db);
        txt_user = (TextView) getView().findViewById(R.id.txt_user);
        txt_password = (TextView) getView().findViewById(R.id.txt_password);
        txt_msg = (TextView) getView().findViewById(R.id.txt_msg);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        txt_ipAddress_key = sharedPreferences.getString("ipAddress", "192.168.10.200");
        txt_ipAddress.setText(txt_ipAddress_key);
        txt_db_key = sharedPreferences.getString("database", "SchoolFeeManagement");
        txt_db.setText(txt_db_key);
        txt_user_key = sharedPreferences.getString("user", "admin");
        txt_user.setText(txt_user_key);
        txt_password_key = sharedPreferences.getString("password", "admin123" );
        txt_password.setText(txt_password_key);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{

                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    txt_ipAddress_key = txt_ipAddress.getText().toString();
                    editor.putString("ipAddress", txt_ipAddress_key);
                    txt_db_key = txt_db.getText().toString();
                    editor.putString("database", txt_db_key);
                    txt_user_key = txt_user.getText().toString();
                    editor.putString("user", txt_user_key);
                    txt_password_key = txt_password.getText().toString();
                    editor.putString("password", txt_password_key);
                    editor.apply();

                    ConnectionClass conStr = new ConnectionClass();
                    Connection con = conStr.GetConnection(getActivity().getApplicationContext());

                    if (con != null) {
                        txt_msg.setText("Successfull");
                        con.close();
                    } else {
                        txt_msg.setText("Connection Failed");
                    }
                }
                catch (SQLException e){
                    String x = e.toString();
                    txt_msg.setText(x);
                }
                catch(Exception e){
                    String x = e.toString();
                    txt_msg.setText(x);
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity().getApplicationContext(),MainActivity.class);
                    startActivity(intent);
                }
                catch (Exception e) {
                    String s = e.toString();
                    System.out.println("sharedPreferences 1 " +s);
                }
            }
        });
    }

}
