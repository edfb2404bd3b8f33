/*
 * Drives MainActivity through Robolectric against fake servers and checks what each view shows.
 * Before every test, two raw socket listeners and an HTTP server start on HOST. A socket counts as
 * up while it is open and as down once a test closes it. The HTTP server answers /forum and
 * /status from the mutable forum and status fields. Each test builds the activity with start(),
 * changes a fake, then uses settle() to pump the main looper until background results land. After
 * each test the servers close and resetParse clears Parse, so no Parse state reaches the next
 * test.
 */
package com.twitter.samsterdev.istrovedown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseUser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the app as the manifest starts it, against game servers and a forum/status site that
 * the test runs on 127.0.0.2 (see surefire's settings) and the Parse stand-in (stubs/start).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * All fake servers bind to this address, and the tests expect the app's checks to reach them
     * here.
     */
    private static final String HOST = "127.0.0.2";
    /**
     * There are two thread entries, with the newer one first. The forum test expects the first
     * entry's title and the date inside its title attribute, so both the order and the "Started by
     * ... on" wording matter.
     */
    private static final String FORUM = "<li><a class=\"title\" href=\"t?2\">Servers are back</a>"
            + "<a class=\"username understate\" title=\"Started by Dev on 12-15-2026 06:45 AM\">Dev</a></li>"
            + "<li><a class=\"title\" href=\"t?1\">Older post</a>"
            + "<a class=\"username understate\" title=\"Started by Dev on 12-01-2026 09:00 AM\">Dev</a></li>";

    /**
     * Counted by the master listener's accept thread; the bell test reads it to show exactly one
     * recheck a minute.
     */
    private final AtomicInteger masterConnects = new AtomicInteger();
    private ServerSocket master;
    private ServerSocket world;
    private HttpServer web;
    /**
     * Volatile because the HTTP server's threads read these bodies while test code swaps them
     * between refreshes.
     */
    private volatile String forum = FORUM;
    /**
     * With Live true, the tests expect the login line to read Online.
     */
    private volatile String status = "{\"Live\":true,\"Checked\":1}";
    /**
     * Set only by start(); text, icon and notifications read it, so they must not run before
     * start.
     */
    private MainActivity activity;

    @Before
    public void startServers() throws IOException {
        // Master gets a shared counter; world gets a throwaway one because no test counts world
        // connections.
        master = listen(6560, masterConnects);
        world = listen(37025, new AtomicInteger());
        // A backlog of 0 lets the JDK choose its default.
        web = HttpServer.create(new InetSocketAddress(HOST, 8080), 0);
        // Each request reads the field at that moment, so assigning forum or status changes the
        // next response without restarting the server.
        web.createContext("/forum", exchange -> reply(exchange, forum));
        web.createContext("/status", exchange -> reply(exchange, status));
        web.start();
    }

    @After
    public void stopServersAndParse() throws Exception {
        // Closing a socket ends its accept thread through the IOException caught in listen;
        // stop(0) shuts the HTTP server without a grace delay.
        master.close();
        world.close();
        web.stop(0);
        resetParse();
    }

    @Test
    public void startUpRecordsTheDeviceOnTheParseServer() {
        // No activity is started here: the Application's startup alone is expected to have created
        // a current user with the device's Build fields.
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(Build.BRAND, user.getString("brand"));
        assertEquals(Build.MODEL, user.getString("model"));
        assertEquals(Build.DISPLAY, user.getString("buildID"));
        // Saving runs in the background, so the test waits until the server has assigned an object
        // id and nothing is left unsaved.
        settle(() -> user.getObjectId() != null && !user.isDirty());
    }

    @Test
    public void serverStatusShowsEachServer() throws IOException {
        // With world closed before start, connections to it are refused, so world should read
        // Offline while master and login read Online.
        world.close();
        start();
        assertStatus(R.id.masterStatus, "Online", "#339966");
        assertStatus(R.id.loginStatus, "Online", "#339966");
        assertStatus(R.id.worldStatus, "Offline", "#ffff312b");
    }

    @Test
    public void lastForumPostShowsTheNewestTitleAndItsDate() {
        start();
        // Waits for the forum text to leave its WAITING.. placeholder before comparing.
        settle(() -> !text(R.id.serverInfoTextView).equals("WAITING.."));
        assertEquals("Servers are back", text(R.id.serverInfoTextView));
        // The title line adds the first entry's date in parentheses and a fixed GMT -7 suffix.
        assertEquals("Last Forum Post (12-15-2026 06:45 AM) GMT -7", text(R.id.lastForumPostTitle));
    }

    @Test
    public void developerMessageShowsOnlyWhileTheConfigHasOne() throws IOException {
        // The config is set on the server before start, so the app's first fetch can already see
        // the message.
        setConfig(true, "Maintenance at noon");
        start();
        // refresh lets the config fetch begun by start finish before it taps Refresh.
        refresh();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.motdLayout).getVisibility());
        assertEquals("Maintenance at noon", text(R.id.motdTextView));

        setConfig(false, "");
        // Two refresh rounds run after the config is cleared, and only then must the panel be
        // hidden.
        refresh();
        refresh();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.motdLayout).getVisibility());
    }

    @Test
    public void refreshShowsWaitingThenTheNewStatus() throws IOException {
        start();
        assertStatus(R.id.masterStatus, "Online", "#339966");
        // Closing master after the first Online result makes the next check fail, showing that
        // refresh really re-checks.
        master.close();

        // Right after the tap, with no looper idling, every status must already show WAITING.. in
        // 0xffffbb48, so the reset happens inside the click itself.
        activity.findViewById(R.id.refreshButton).performClick();
        for (int id : new int[] {R.id.masterStatus, R.id.loginStatus, R.id.worldStatus}) {
            assertEquals("WAITING..", text(id));
            assertEquals(0xffffbb48, ((TextView) activity.findViewById(id)).getCurrentTextColor());
        }
        assertEquals("WAITING..", text(R.id.serverInfoTextView));
        assertEquals("Last Forum Post", text(R.id.lastForumPostTitle));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.motdLayout).getVisibility());
        // assertStatus pumps the looper until the new Offline result replaces the placeholder.
        assertStatus(R.id.masterStatus, "Offline", "#ffff312b");
    }

    @Test
    public void bellNotifiesOnceWhenTheRecheckFindsAllUp() throws IOException {
        world.close();
        start();
        assertStatus(R.id.worldStatus, "Offline", "#ffff312b");
        assertEquals(R.mipmap.ic_not_off, icon());

        View bell = activity.findViewById(R.id.notifyImageView);
        // Each tap toggles notifications and shows a toast, so after the third tap they are on,
        // and that arms the minute recheck.
        bell.performClick();
        assertEquals("Notification enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_not_on, icon());
        bell.performClick();
        assertEquals("Notification disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_not_off, icon());
        bell.performClick();
        assertStatus(R.id.worldStatus, "Offline", "#ffff312b");

        int connects = masterConnects.get();
        // Advances the looper clock 60 seconds so one recheck runs. World is still closed, so
        // nothing is notified.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertStatus(R.id.worldStatus, "Offline", "#ffff312b");
        assertEquals("one recheck a minute", connects + 1, masterConnects.get());
        assertTrue(notifications().isEmpty());

        // Reopening world on the same port lets the next recheck find every server up.
        world = listen(37025, new AtomicInteger());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // The notification comes from background work, so settle waits for it instead of asserting
        // right after the clock moves.
        settle(() -> !notifications().isEmpty());
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Is Trove Down", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Trove servers are up! :)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification is expected to reopen MainActivity.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

        // After notifying, the bell switches to ic_not_off_b.
        settle(() -> icon() == R.mipmap.ic_not_off_b);
        int toasts = ShadowToast.shownToastCount();
        // In that state a tap shows no toast and leaves the icon as it is, which the count taken
        // just before proves.
        bell.performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(R.mipmap.ic_not_off_b, icon());
    }

    @Test
    public void aboutButtonOpensTheAboutScreen() {
        start();
        // performClick only records the started intent, so the About screen is built from that
        // intent here to check its title.
        activity.findViewById(R.id.aboutButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Is Trove Down", ((TextView) about.findViewById(R.id.aboutTitle)).getText().toString());
    }

    @Test
    public void badOrMissingPagesLeaveWaitingAndLoginOffline() {
        // A forum page with no thread entries, and a status body with a space after the colon,
        // which the test expects to read as Offline.
        forum = "<html>no threads</html>";
        status = "{\"Live\": true,\"Checked\":1}";
        start();
        assertStatus(R.id.loginStatus, "Offline", "#ffff312b");
        assertEquals("WAITING..", text(R.id.serverInfoTextView));
        assertEquals("Last Forum Post", text(R.id.lastForumPostTitle));

        // Traced: key order does not matter, Checked is not needed, but Live:true must appear for
        // Online.
        status = "{\"Checked\":1,\"Live\":true}";
        loginAfterRefresh("Online");
        status = "{\"Checked\":1}";
        loginAfterRefresh("Offline");
        status = "{\"Live\":true}";
        loginAfterRefresh("Online");

        // With the HTTP server stopped, the status fetch fails and login reads Offline, while the
        // forum text stays WAITING.. throughout.
        web.stop(0);
        loginAfterRefresh("Offline");
        assertStatus(R.id.loginStatus, "Offline", "#ffff312b");
        assertEquals("WAITING..", text(R.id.serverInfoTextView));
    }

    @Test
    public void failedConfigFetchLeavesThePanelHidden() throws Exception {
        setConfig(true, "Maintenance at noon");
        Application app = RuntimeEnvironment.getApplication();
        resetParse();
        // Rewrites the manifest meta-data holding the Parse server URL to port 1 on HOST, where
        // nothing listens. Rerunning onCreate makes the startup pick it up, and the earlier
        // resetParse lets it initialize again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.parse.SERVER_URL", "http://" + HOST + ":1/parse/");
        app.onCreate();
        start();
        refresh();
        // A failed config fetch must leave the panel hidden even though the server holds a
        // message.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.motdLayout).getVisibility());
    }

    private void start() {
        // setup() runs create, start, resume and visible, so the activity's startup work begins
        // here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the last config fetch land, taps Refresh and waits for the forum post. */
    private void refresh() {
        // An always-false condition turns settle into a fixed 1000 ms pump of the main looper.
        settle(() -> false, 1000);
        activity.findViewById(R.id.refreshButton).performClick();
        settle(() -> !text(R.id.serverInfoTextView).equals("WAITING.."));
    }

    private void loginAfterRefresh(String expected) {
        // Unlike refresh, this does not wait for the forum. It returns once login shows the
        // expected text, and fails if it never does.
        activity.findViewById(R.id.refreshButton).performClick();
        settle(() -> text(R.id.loginStatus).equals(expected));
    }

    private void assertStatus(int id, String text, String color) {
        // parseColor gives both "#339966" and "#ffff312b" as opaque ARGB ints, matching what
        // getCurrentTextColor returns.
        settle(() -> !text(id).equals("WAITING.."));
        assertEquals(text, text(id));
        assertEquals(android.graphics.Color.parseColor(color),
                ((TextView) activity.findViewById(id)).getCurrentTextColor());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The shadow reports which resource the bell's drawable came from, so icons compare as
     * resource ids.
     */
    private int icon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.notifyImageView)).getDrawable())
                .getCreatedFromResId();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static void settle(BooleanSupplier done) {
        // Pumps for up to 10 s, then 300 ms more so posts queued just after done turned true also
        // run. It rechecks done at the end and fails with "timed out" otherwise.
        settle(done, 10000);
        settle(() -> false, 300);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs the main looper's posts until done or the time is up. */
    private static void settle(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // done is checked before each pump, so a condition that is already true returns at once.
        // The 20 ms sleep gives background threads time to post.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // settle declares no checked exceptions, so an interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    private static ServerSocket listen(int port, AtomicInteger connects) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    // Each connection is accepted, closed at once and then counted, so a client
                    // finds the port reachable but gets no data.
                    server.accept().close();
                    connects.incrementAndGet();
                }
            } catch (IOException closed) {
                // the test closed the server
            }
        });
        // Daemon, so a listener still blocked in accept cannot keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The header carries the UTF-8 byte length, not the string length.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sets the Parse stand-in's config with its master key, as the README's curl line does. */
    private static void setConfig(boolean hasMessage, String motd) throws IOException {
        HttpURLConnection put = (HttpURLConnection) new URL("http://localhost:1337/parse/config").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        put.setRequestProperty("X-Parse-Master-Key", "local-master-key");
        put.setRequestProperty("Content-Type", "application/json");
        // With (true, "Maintenance at noon") the body is
        // {"params":{"hasMessage":true,"motd":"Maintenance at noon"}}, with hasMessage as a bare
        // boolean.
        put.getOutputStream().write(String.format("{\"params\":{\"hasMessage\":%s,\"motd\":\"%s\"}}",
                hasMessage, motd).getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request, and anything other than 200 fails the test.
        assertEquals(200, put.getResponseCode());
    }

    /** Parse keeps its state across the tests of a run; its package-private destroy() resets it. */
    private static void resetParse() throws Exception {
        // Found by reflection and made accessible because this test lives outside Parse's package;
        // invoking it with null needs it to be static.
        java.lang.reflect.Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }
}
