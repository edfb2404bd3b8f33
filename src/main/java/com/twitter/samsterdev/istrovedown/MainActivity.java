/*
 * Shows whether three server endpoints are reachable, the newest thread title and date scraped
 * from a forum page, and a message taken from the Parse config. loadApp starts three independent
 * jobs: a config fetch that fills the MOTD fields, a forum scrape that ends in
 * updateLastForumPost, and updateStatuses, which probes two hosts by TCP and reads login status
 * from a JSON page on another thread. Both probe threads write the shared status flags and then
 * call updateGUI, so each check redraws twice. While the user has armed a notification, updateGUI
 * either posts it once all three are up or schedules another full check a minute later.
 */
package com.twitter.samsterdev.istrovedown;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//Main Activity class
public class MainActivity extends Activity {

    /**
     * The master and world addresses can be overridden by system properties, which are read once
     * at class load because these fields are static.
     */
    private static final String masterIp = System.getProperty("masterIp", "91.223.191.13");
    private static final int masterPort = 6560;

    private static final String loginIp = "208.94.25.13";
    private static final int loginPort = 37048;

    private static final String worldIp = System.getProperty("worldIp", "193.105.173.23");
    private static final int worldPort = 37025;

    /**
     * Color.parseColor takes both #RRGGBB and #AARRGGBB, so the six-digit online color is opaque
     * and the other two give full alpha explicitly.
     */
    private static final String colorOnline = "#339966";
    private static final String colorOffline = "#ffff312b";
    private static final String colorWaiting = "#ffffbb48";

    /**
     * These are written by the probe threads and read in updateGUI. Each keeps the previous
     * check's value until its own probe overwrites it, so the first redraw of a check can mix new
     * and old results.
     */
    private boolean isMasterOnline = false;
    private boolean isLoginOnline = false;
    private boolean isWorldOnline = false;

    /**
     * notifyIfOnline is the user's armed request: it is toggled in notifyIfOnline(View) and
     * cleared when the notification is posted. canNotifiy is set by serverOffline, cleared by
     * serverOnline, and decides whether the toggle responds at all.
     */
    private boolean notifyIfOnline = false;
    private boolean canNotifiy = false;

    /**
     * Created while the activity is constructed on the main thread, so delayed checks posted here
     * run on the main looper.
     */
    private final Handler handler = new Handler();

    private final String forumURL = System.getProperty("forumURL", "http://forums.trovegame.com/forumdisplay.php?21-Server-Status");
    private final String trovesaurusURL = System.getProperty("trovesaurusURL", "http://www.trovesaurus.com/statusjson.php");
    /**
     * Marks the first thread-title link in the page. The title is the text between the next > and
     * the following <.
     */
    private final String forumSearchLast = "<a class=\"title\" href=\"";

    // For The Date of the post;
    private final String forumSearchDate = "class=\"username understate\" title=\"";

    /**
     * The value after this key in the status JSON decides the login status.
     */
    private final String tsLoginJson = "\"Live\":";
    /**
     * Written by the scrape thread and read on the UI thread. While parsing it holds intermediate
     * substrings, so it is not only ever the final title.
     */
    private String lastForumPost = "";

    // Date Of Last Fourm Post
    private String dateForumPost = "";

    /**
     * Filled by the Parse config callback. If a fetch fails, the previous values, or the initial
     * empty and false, stay in place.
     */
    private String currentMOTD = "";
    private boolean motdHasMessage = false;

    //On activity creation
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.loadApp();
    }

    /**
     * Each call starts asynchronous work and returns at once, so the three results arrive in no
     * fixed order.
     */
    private void loadApp() {
        // Check for the MOTD
        this.getMOTD();

        // Get the last forum post
        this.getLastMaintenance();

        // Update layout statuses
        this.updateStatuses();
    }

    /**
     * The callback only stores the two MOTD fields and redraws nothing. The message appears the
     * next time updateLastForumPost runs, and a missing motd key gives an empty string.
     */
    private void getMOTD() {
        Log.d("Is Trove Down","Getting the latest config...");

        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig parseConfig, ParseException e) {
                if(e != null) {
                    Log.e("Is Trove Down", "Failed to fetch config.");
                    return;
                }
                motdHasMessage = parseConfig.getBoolean("hasMessage");

                currentMOTD = parseConfig.getString("motd", "");
            }
        });
    }

    /**
     * Downloads the forum page on a new thread and cuts out the first thread title and its date.
     * The view is updated only when every marker is found; otherwise the old text stays.
     */
    private void getLastMaintenance() {
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet request = new HttpGet(forumURL);
                    HttpResponse response = client.execute(request);
                    InputStream in = response.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder str = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so the whole page is joined into one string
                    // with no separators.
                    while ((line = reader.readLine()) != null) {
                        str.append(line);
                    }
                    in.close();

                    String websiteSource = str.toString();

                    lastForumPost = websiteSource;

                    // Example: for <a class="title" href="x">Maintenance</a>, the text after the
                    // next > up to the following < is "Maintenance".
                    int loc = lastForumPost.indexOf(forumSearchLast);
                    if (loc >= 0) {

                        lastForumPost = lastForumPost.substring(loc);
                        loc = lastForumPost.indexOf(">") + 1;
                        if (loc >= 0) {

                            lastForumPost = lastForumPost.substring(loc);

                            loc = lastForumPost.indexOf("<");
                            if (loc >= 0) {
                                lastForumPost = lastForumPost.substring(0, loc);

                                // Date parse now
                                dateForumPost = websiteSource;
                                // The date search restarts from the whole page rather than the
                                // title position. It keeps the text after the first "on " up to
                                // the next quote, so title="Name on X" gives "X".
                                loc = dateForumPost.indexOf(forumSearchDate);
                                if (loc >= 0) {
                                    dateForumPost = dateForumPost.substring(loc);

                                    loc = dateForumPost.indexOf("on ");
                                    if(loc >= 0){
                                        dateForumPost = dateForumPost.substring(loc + "on ".length());

                                        loc = dateForumPost.indexOf("\"");
                                        if(loc >= 0){
                                            dateForumPost = dateForumPost.substring(0,loc);

                                            // Reached only when both the title and the date were
                                            // found.
                                            updateLastForumPost();
                                        }
                                    }
                                }


                            }
                        }
                    }


                } catch (IOException e) {
                    // On a network failure nothing is redrawn and the previous forum text stays.
                    e.printStackTrace();
                }
            }
        };

        // Network calls must run off the main thread, since Android rejects them on the UI thread.
        final Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Called from the scrape thread, so all view work is posted to the UI thread. The MOTD panel
     * is shown or hidden from whatever config values have arrived by then.
     */
    private void updateLastForumPost() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView serverInfoTextView = (TextView) findViewById(R.id.serverInfoTextView);

                RelativeLayout devAnnoLayout = (RelativeLayout) findViewById(R.id.motdLayout);

                serverInfoTextView.setText(lastForumPost);

                if(motdHasMessage) {
                    devAnnoLayout.setVisibility(View.VISIBLE);

                    TextView motdTextView = (TextView) findViewById(R.id.motdTextView);
                    motdTextView.setText(currentMOTD);
                }
                else {
                    devAnnoLayout.setVisibility(View.INVISIBLE);
                }

                TextView lastForumPostTitleTextView = (TextView) findViewById(R.id.lastForumPostTitle);
                // For a scraped date X, the title reads "Last Forum Post (X) GMT -7".
                lastForumPostTitleTextView.setText(String.format("Last Forum Post (%s) GMT -7",dateForumPost));
            }
        });
    }

    /**
     * Called once by the login thread and once by the main probe thread in each check. The redraw
     * is queued to the UI thread, while the notification decision below runs on the calling
     * thread.
     */
    private synchronized void updateGUI() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView masterStatus = (TextView) findViewById(R.id.masterStatus);
                TextView loginStatus = (TextView) findViewById(R.id.loginStatus);
                TextView worldStatus = (TextView) findViewById(R.id.worldStatus);
                ImageView notifyImageView = (ImageView) findViewById(R.id.notifyImageView);

                masterStatus.setText(isMasterOnline ? "Online" : "Offline");
                masterStatus.setTextColor(Color.parseColor(isMasterOnline ? colorOnline : colorOffline));

                loginStatus.setText(isLoginOnline ? "Online" : "Offline");
                loginStatus.setTextColor(Color.parseColor(isLoginOnline ? colorOnline : colorOffline));

                worldStatus.setText(isWorldOnline ? "Online" : "Offline");
                worldStatus.setTextColor(Color.parseColor(isWorldOnline ? colorOnline : colorOffline));

                // Draws the armed or unarmed bell first; serverOnline below may replace it with
                // its own icon.
                notifyImageView.setImageResource(notifyIfOnline ? R.mipmap.ic_not_on : R.mipmap.ic_not_off);

                // The operands are plain booleans, so | and & give the same result as || and &&.
                // Exactly one of the two branches runs: the offline branch if any server is down.
                if (!isMasterOnline | !isLoginOnline | !isWorldOnline)
                    serverOffline();

                if (isMasterOnline & isLoginOnline & isWorldOnline)
                    serverOnline();
            }
        });
        // Logged when the redraw is queued, not when it runs.
        Log.d("Is Trove Down", "GUI Updated");

        // The flag is cleared before notifying, and both redraws of a check take turns here, so each
        // arming produces at most one notification.
        if (notifyIfOnline & isMasterOnline & isLoginOnline & isWorldOnline) {
            Log.d("Is Trove Down", "Everything is up generate the Notification!");
            notifyIfOnline = false;
            generateNotification(getApplicationContext(), R.drawable.app_icon, "Trove servers are up! :)");
        }

        // While armed and something is still down, each check schedules the next, so checks repeat
        // every minute until all three are up or the user disarms.
        if (notifyIfOnline & (!isMasterOnline | !isLoginOnline | !isWorldOnline)) {
            // The calling thread is a fresh worker, so it has no looper yet. The delayed check
            // still runs on the main thread because handler is bound there.
            Looper.prepare();
            startBackgroundCheck();
        }
    }

    /**
     * Opens AboutActivity on top of this one.
     */
    public void showAbout(View view) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Probes master first, then starts the login fetch on its own thread, then probes world.
     * Master and world are redrawn together at the end, while the login thread redraws on its own.
     */
    private void updateStatuses() {
        Log.d("Is Trove Down", "Checking Server Status..");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reachability is only a TCP connect with a 5 second timeout; no data is sent.
                    SocketAddress sockaddr = new InetSocketAddress(masterIp, masterPort);
                    Socket sock = new Socket();
                    int timeoutMs = 5000;   // 5sec
                    sock.connect(sockaddr, timeoutMs);
                    sock.close();
                    isMasterOnline = true;
                } catch (Exception e) {
                    // A refused connection still counts as online, because the host answered even
                    // though nothing accepted on that port. Any other failure counts as offline.
                    if (e.getMessage().contains("ECONNREFUSED"))
                        isMasterOnline = true;
                    else
                        isMasterOnline = false;
                }
                //TROVESAURUS
                // Check against JSON.

                final Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            HttpClient client = new DefaultHttpClient();
                            HttpGet request = new HttpGet(trovesaurusURL);
                            HttpResponse response = client.execute(request);
                            InputStream in = response.getEntity().getContent();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            StringBuilder str = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                str.append(line);
                            }
                            in.close();

                            String websiteSource = str.toString();

                            // Login status is read from the JSON text, not from a socket. It takes
                            // the text after "Live": up to the next comma or closing brace, so
                            // {"Live":true,"x":1} gives "true". Any other text, including " true"
                            // with a space, or no "Live" key, counts as offline.
                            int loc = websiteSource.indexOf(tsLoginJson);
                            // When the key is absent the text becomes empty: indexOf(":") gives
                            // -1, plus 1 gives 0, and the checks below leave an empty string,
                            // which is not "true".
                            websiteSource = loc >= 0 ? websiteSource.substring(loc) : "";
                            loc = websiteSource.indexOf(":") + 1;
                            websiteSource = websiteSource.substring(loc);
                            // A comma ends the value when more keys follow; a closing brace ends
                            // it when Live is the last key.
                            loc = websiteSource.indexOf(",");
                            if (loc < 0)
                                loc = websiteSource.indexOf("}");
                            if (loc >= 0)
                                websiteSource = websiteSource.substring(0, loc);

                            if (websiteSource.equals("true"))
                                isLoginOnline = true;
                            else
                                isLoginOnline = false;

                            updateGUI();
                        } catch (IOException e) {
                            // A failed status fetch counts as offline.
                            e.printStackTrace();
                            isLoginOnline = false;
                            updateGUI();
                        }
                    }
                };

                // Runs in parallel with the world probe, so the two redraws of one check can
                // arrive in either order.
                final Thread loginThread = new Thread(runnable);
                loginThread.start();

                //WORLD

                try {
                    SocketAddress sockaddr = new InetSocketAddress(worldIp, worldPort);
                    Socket sock = new Socket();
                    int timeoutMs = 5000;   // 5sec
                    sock.connect(sockaddr, timeoutMs);
                    sock.close();
                    isWorldOnline = true;
                } catch (Exception e) {
                    if (e.getMessage().contains("ECONNREFUSED"))
                        isWorldOnline = true;
                    else
                        isWorldOnline = false;
                }

                // Redraws after both socket probes. Login may still hold the previous check's
                // value at this point.
                updateGUI();
            }
        });
        thread.start();

        Log.d("Is Trove Down", "Master: " + (isMasterOnline ? "Online" : "Offline"));
        Log.d("Is Trove Down", "Login: " + (isLoginOnline ? "Online" : "Offline"));
        Log.d("Is Trove Down", "World: " + (isWorldOnline ? "Online" : "Offline"));
    }

    /**
     * Also called with null from notifyIfOnline and from the delayed check; the view argument is
     * never read. Resets the status texts to a waiting state and hides the MOTD panel before
     * loadApp starts a fresh round.
     */
    public void updateStatuses(View view) {

        TextView masterStatus = (TextView) findViewById(R.id.masterStatus);
        TextView loginStatus = (TextView) findViewById(R.id.loginStatus);
        TextView worldStatus = (TextView) findViewById(R.id.worldStatus);
        TextView forumPost = (TextView) findViewById(R.id.serverInfoTextView);
        TextView forumPostTitle = (TextView) findViewById(R.id.lastForumPostTitle);
        RelativeLayout devAnnoLayout = (RelativeLayout) findViewById(R.id.motdLayout);

        masterStatus.setText("WAITING..");
        masterStatus.setTextColor(Color.parseColor(colorWaiting));

        loginStatus.setText("WAITING..");
        loginStatus.setTextColor(Color.parseColor(colorWaiting));

        worldStatus.setText("WAITING..");
        worldStatus.setTextColor(Color.parseColor(colorWaiting));

        forumPost.setText("WAITING..");
        forumPostTitle.setText("Last Forum Post");

        devAnnoLayout.setVisibility(View.INVISIBLE);

        this.loadApp();
    }

    /**
     * Runs on the UI thread from updateGUI. Enables the notify toggle and draws the armed or
     * unarmed bell.
     */
    private void serverOffline() {
        canNotifiy = true;

        ImageView notifyImageView = (ImageView) findViewById(R.id.notifyImageView);
        notifyImageView.setImageResource(notifyIfOnline ? R.mipmap.ic_not_on : R.mipmap.ic_not_off);
    }

    /**
     * When all servers are up, the toggle stops responding and the bell shows ic_not_off_b.
     */
    private void serverOnline() {
        canNotifiy = false;

        ImageView notifyImageView = (ImageView) findViewById(R.id.notifyImageView);
        notifyImageView.setImageResource(R.mipmap.ic_not_off_b);
    }

    /**
     * Does nothing unless the last redraw found a server down. Arming starts a fresh check, whose
     * redraws post the notification or schedule the next check. Disarming only flips the flag, so
     * a check already queued on handler still runs once, but it schedules no further checks.
     */
    public void notifyIfOnline(View view) {
        if (canNotifiy) {
            if (!notifyIfOnline) {
                notifyIfOnline = true;
                updateStatuses(null);
                ImageView notifyImageView = (ImageView) findViewById(R.id.notifyImageView);
                notifyImageView.setImageResource(R.mipmap.ic_not_on);
                Toast.makeText(getApplicationContext(), "Notification enabled", Toast.LENGTH_SHORT).show();
            } else {
                notifyIfOnline = false;

                ImageView notifyImageView = (ImageView) findViewById(R.id.notifyImageView);
                notifyImageView.setImageResource(R.mipmap.ic_not_off);
                Toast.makeText(getApplicationContext(), "Notification disabled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Queues one full check 60 seconds later on handler.
     */
    private synchronized void startBackgroundCheck() {
        Log.d("Is Trove Down", "Delayed check started!");
        // Both redraws of one check come here, so only the newest queued check is kept.
        handler.removeCallbacksAndMessages(null);
        // The delayed check goes through updateStatuses(View), so the status texts show waiting
        // again before the probes run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateStatuses(null);
            }
        }, 60000);
    }

    /**
     * Builds the notification with the legacy constructor and setLatestEventInfo. Tapping it
     * brings back an existing MainActivity instead of stacking a new one.
     */
    public static void generateNotification(Context context, int icon, String message) {
        long when = System.currentTimeMillis();
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        notification.setLatestEventInfo(context, title, message, intent);
        // The first value is a 500 ms delay and the second is 500 ms of vibration.
        notification.vibrate = new long[]{500, 500};
        notification.sound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        // The fixed ID 0 means each new notification replaces the previous one, and auto-cancel
        // removes it once tapped.
        manager.notify(0, notification);
    }

}
