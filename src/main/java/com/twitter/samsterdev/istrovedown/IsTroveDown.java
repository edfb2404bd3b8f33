/*
 * Sets up Parse with a local datastore and an automatic anonymous user when the app starts. It
 * then tags that user with the device's brand, model and build display string if they are not yet
 * stored, and saves the user in the background.
 */
package com.twitter.samsterdev.istrovedown;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseUser;

public class IsTroveDown extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Enable Local Datastore.
        this.enableParse();

        Log.wtf("Is Trove Down", "Created");

    }

    private void enableParse() {

        Parse.enableLocalDatastore(this);
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
                "YOUR_PARSE_CLIENT_KEY");

        ParseUser.enableAutomaticUser();

        ParseUser user = ParseUser.getCurrentUser();

        String brand = user.getString("brand");

        // Only the brand key is checked, so once a brand is stored, model and buildID are never
        // rewritten.
        if (brand == null) {
            user.put("brand", Build.BRAND);
            user.put("model", Build.MODEL);
            user.put("buildID", Build.DISPLAY);
        }

        user.saveInBackground();
    }
}
