package com.meldeto.dl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.meldeto.dl.activity.SplashScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does what the phone's launcher does, under Robolectric (the Android host here), with
 * the stand-in servers running and the app pointed at them, and prints what each screen shows.
 * Not a test (its name keeps it out of the test run); see README for the command.
 * -Dactivity=NAME -Dextras=k=v,k=v starts that activity as `am start` would (default SplashScreen);
 * -Dclick=a,b taps views by id name or text one after another ("back" presses back, "menu:ID"
 * picks a menu item); -Dbehind=true first runs the start-up chain from the step behind the device
 * check, which refuses on any build the maker did not sign, as tests do.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Start {
    private AppHost host;
    private int toasts;

    @Test
    public void start() throws Exception {
        // Robolectric prints every broadcast it delivers on stderr; the screens are what counts here.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                String text = toString();
                reset();
                if (!text.contains("Matching wrappers")) err.print(text);
            }
        }, true));
        host = new AppHost();
        try {
            run();
        } finally {
            host.close();
        }
    }

    private void run() throws Exception {
        String name = System.getProperty("activity", "SplashScreen");
        long settle = Long.getLong("settle", 8000);
        AppHost.grantStorage();
        boolean behind = Boolean.getBoolean("behind");
        Activity activity = null;
        if (behind) {
            print(AppHost.launch(SplashScreen.class, new Intent()), settle);
            System.out.println("(Exit is the only way on from here; the try goes on behind the device check)");
            activity = host.behindCheck();
            print(activity, settle);
            Activity next = next(activity);
            if (next != null) {
                activity = next;
                print(activity, settle);
            }
        }
        if (!behind || !name.equals("SplashScreen")) {
            Intent intent = new Intent();
            for (String pair : System.getProperty("extras", "").split(",")) {
                if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            Class<? extends Activity> cls = Class.forName("com.meldeto.dl.activity." + name).asSubclass(Activity.class);
            activity = AppHost.launch(cls, intent);
            print(activity, settle);
        }
        for (String click : System.getProperty("click", "").split(",")) {
            if (click.isEmpty()) continue;
            System.out.println("> tap " + click);
            if (click.equals("back")) {
                activity.onBackPressed();
            } else if (click.startsWith("menu:")) {
                shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(click.substring(5), "id", activity.getPackageName()));
            } else {
                View view = AppHost.find(activity, click);
                if (view == null || !AppHost.tap(view)) System.out.println("(nothing to tap: " + click + ")");
            }
            Activity next = next(activity);
            if (next != null) activity = next;
            print(activity, settle);
        }
    }

    /** Opens the activity that this one started, as the system would, or returns null. */
    private Activity next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) return null;
        System.out.println("started next: " + intent.getComponent() + " " + (intent.getExtras() == null ? "" : intent.getExtras()));
        try {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return AppHost.launch(cls, intent);
            }
        } catch (ClassNotFoundException e) {
            System.out.println("(no such activity here: " + intent.getComponent() + ")");
        }
        return null;
    }

    private void print(Activity activity, long settle) {
        host.settle(activity, settle);
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.print(AppHost.screen(activity));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) System.out.println("-- started: " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction()));
    }
}
