package com.twitter.samsterdev.istrovedown;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric is the phone. It boots the app as a launcher does (the manifest's
 * Application, then the launcher activity), keeps the main looper running and reads the user's
 * actions from standard input, one a line: a view's id name taps it, "wait N" lets N seconds pass
 * (on the app's clock too), "back" closes the top screen. After each it prints the screen.
 * Run it with `mvn -q test-compile exec:java`; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private static final String END = "\u0000end";

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private int toastsShown = 0;

    public static void main(String[] args) {
        boolean passed = true;
        for (Failure failure : JUnitCore.runClasses(Launcher.class).getFailures()) {
            System.err.println(failure.getTrace());
            passed = false;
        }
        System.exit(passed ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> actions = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) actions.add(line.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            actions.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        Application app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        print("start");
        while (!screens.isEmpty()) {
            String action = null;
            while (action == null) {
                shadowOf(Looper.getMainLooper()).idle();
                action = actions.poll(50, TimeUnit.MILLISECONDS);
            }
            if (action.equals(END)) break;
            if (action.isEmpty()) continue;
            Activity top = screens.peek().get();
            if (action.equals("back")) {
                screens.pop().pause().stop().destroy();
            } else if (action.startsWith("wait ")) {
                for (int i = Integer.parseInt(action.substring(5).trim()); i > 0; i--) {
                    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                    Thread.sleep(1000);
                }
            } else {
                int id = app.getResources().getIdentifier(action, "id", app.getPackageName());
                View view = id == 0 ? null : top.findViewById(id);
                if (view == null) {
                    System.out.println("no view '" + action + "' on this screen");
                    continue;
                }
                view.performClick();
                Intent started = shadowOf(top).getNextStartedActivity();
                if (started != null) open(started);
            }
            if (!screens.isEmpty()) print(action);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = (Class<? extends Activity>)
                Class.forName(intent.getComponent().getClassName());
        screens.push(Robolectric.buildActivity(activity, intent).setup());
    }

    /** Lets the app's threads and posts finish for two seconds, then prints the top screen. */
    private void print(String after) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Activity top = screens.peek().get();
        System.out.println("=== after " + after + ": " + top.getClass().getSimpleName());
        printViews(top, top.getWindow().getDecorView());
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager =
                (NotificationManager) top.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.flush();
    }

    private void printViews(Activity activity, View view) {
        if (view.getId() != View.NO_ID && activity.getPackageName().equals(
                activity.getResources().getResourcePackageName(view.getId()))) {
            String name = activity.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                System.out.printf("%s: %s (#%08x)%n", name, text.getText(), text.getCurrentTextColor());
            } else if (view instanceof ImageView) {
                int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                System.out.println(name + ": " + activity.getResources().getResourceEntryName(icon));
            } else {
                System.out.println(name + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printViews(activity, group.getChildAt(i));
        }
    }
}
