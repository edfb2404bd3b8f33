/*
 * Shows the about screen by inflating its layout when the activity is created; it holds no other
 * state.
 */
package com.twitter.samsterdev.istrovedown;

import android.app.Activity;
import android.os.Bundle;

//About screen, opened by MainActivity.showAbout
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
