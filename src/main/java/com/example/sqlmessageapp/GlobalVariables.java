/*
 * Application-wide holder for a text value and a number; DisplayContacts reads the text as the
 * status filter for its list.
 */
package com.example.sqlmessageapp;

import android.app.Application;

public class GlobalVariables extends Application {


    private String Text = "";
    private Integer Number = 0;

    public String GetText() {
        return Text;
    }

    public void SetText(String Text){
        this.Text=Text;
    }

    public Integer GetNumber(){
        return Number;
    }
    public void SetNumber(Integer Number){
        this.Number=Number;
    }

}
