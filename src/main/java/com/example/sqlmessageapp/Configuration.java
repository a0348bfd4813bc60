/*
 * Activity that puts a FirstFragment into the window's root content view and does nothing else.
 */
package com.example.sqlmessageapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The database settings screen: shows FirstFragment.
 */
public class Configuration extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FirstFragment())
                    .commit();
        }
    }
}
