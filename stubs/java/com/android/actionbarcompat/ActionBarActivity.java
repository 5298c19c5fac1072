/*
 * Stand-in for the ActionBarActivity of an old Android SDK sample (actionbarcompat), which no
 * registry serves. The app calls only Activity members on it, so it adds nothing to
 * AppCompatActivity, which gives the same action bar on every API level.
 */
package com.android.actionbarcompat;

import android.support.v7.app.AppCompatActivity;

public class ActionBarActivity extends AppCompatActivity {
}
