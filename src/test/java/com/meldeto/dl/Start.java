package com.meldeto.dl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.meldeto.dl.activity.SplashScreen;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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
    /**
     * Stays null until start() runs, so run() and print() must never be reached any other way.
     */
    private AppHost host;
    /**
     * How many toasts have been printed already, so print() reports only new ones.
     */
    private int toasts;
    /** The screens opened here, the shown one first, as the phone's back stack keeps them. */
    private final Deque<Activity> screens = new ArrayDeque<>();
    /**
     * Keyed by the activity itself; a screen pushed without open() has no controller, and shown()
     * then skips its lifecycle calls.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @Test
    public void start() throws Exception {
        // Robolectric prints every broadcast it delivers on stderr; the screens are what counts here.
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                // Only format calls whose pattern begins with "Intent = " are dropped; print and
                // println output passes through unchanged.
                return format.startsWith("Intent = ") ? this : super.format(format, args);
            }
        });
        host = new AppHost();
        try {
            run();
        } finally {
            // Closed in finally so the host is shut even when a tap or a missing activity class
            // throws.
            host.close();
        }
    }

    private void run() throws Exception {
        String name = System.getProperty("activity", "SplashScreen");
        // -Dsettle=N sets how long print() lets each screen settle; default 8000.
        long settle = Long.getLong("settle", 8000);
        AppHost.grantStorage();
        boolean behind = Boolean.getBoolean("behind");
        Activity activity = null;
        if (behind) {
            print(AppHost.launch(SplashScreen.class, new Intent()), settle);
            System.out.println("(Exit is the only way on from here; the try goes on behind the device check)");
            // This screen is pushed by hand, not through open(), so it has no controller to pause
            // or stop.
            activity = host.behindCheck();
            print(activity, settle);
            screens.push(activity);
            activity = shown(activity);
            print(activity, settle);
        }
        // With -Dbehind and the default name the chain's own result is the start; any other name
        // opens on top of it.
        if (!behind || !name.equals("SplashScreen")) {
            Intent intent = new Intent();
            for (String pair : System.getProperty("extras", "").split(",")) {
                // Pairs without '=' are skipped; the value keeps all after the first '=', so
                // "k=a=b" gives "a=b". Values are always strings.
                if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            // A simple class name in com.meldeto.dl.activity; an unknown one throws out of
            // start().
            Class<? extends Activity> cls = Class.forName("com.meldeto.dl.activity." + name).asSubclass(Activity.class);
            activity = open(cls, intent);
            print(activity, settle);
        }
        for (String click : System.getProperty("click", "").split(",")) {
            // An empty -Dclick splits to one empty string, and "a,,b" leaves one between; both are
            // skipped.
            if (click.isEmpty()) continue;
            System.out.println("> tap " + click);
            if (click.equals("back")) {
                activity.onBackPressed();
            } else if (click.startsWith("menu:")) {
                // The id is looked up by name in the app's package; an unknown name gives 0.
                shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(click.substring(5), "id", activity.getPackageName()));
            } else {
                View view = AppHost.find(activity, click);
                if (view == null || !AppHost.tap(view)) System.out.println("(nothing to tap: " + click + ")");
            }
            activity = shown(activity);
            print(activity, settle);
        }
    }

    /**
     * What the phone shows after a tap on this screen: the screen it started, if any, on top of
     * it; a screen left finishing is destroyed and the one beneath it comes back.
     */
    private Activity shown(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent != null) {
            System.out.println("started next: " + (intent.getComponent() != null ? intent.getComponent() : intent.getAction() + " " + intent.getData())
                    + " " + (intent.getExtras() == null ? "" : intent.getExtras()));
            try {
                // Only this app's own screens are opened; a started intent for another package or
                // an action is just printed.
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                    // The old screen is stopped before the new one resumes, as the system orders
                    // it.
                    if (controllers.containsKey(activity)) controllers.get(activity).pause().stop();
                    open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                }
            } catch (ClassNotFoundException e) {
                System.out.println("(no such activity here: " + intent.getComponent() + ")");
            }
        }
        // The last screen is kept even while finishing, so peek() never returns null and it is
        // shown as "(finishing)".
        if (activity.isFinishing() && screens.size() > 1) {
            boolean top = screens.peek() == activity;
            screens.remove(activity);
            ActivityController<? extends Activity> controller = controllers.remove(activity);
            // A screen beneath the top was already stopped when the next opened, so it is only
            // destroyed.
            if (controller != null) (top ? controller.pause().stop() : controller).destroy();
            // The one beneath comes back through restart and resume, as after back on a phone.
            if (top && controllers.containsKey(screens.peek())) controllers.get(screens.peek()).restart().resume();
        }
        return screens.peek();
    }

    /** Starts the activity as the system would and puts it on top of the screens. */
    private Activity open(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        screens.push(controller.get());
        return controller.get();
    }

    private void print(Activity activity, long settle) {
        host.settle(activity, settle);
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.print(AppHost.screen(activity));
        // Several toasts between two prints show as one line with the latest text.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        // peek leaves the intent in place so shown() can still take it with
        // getNextStartedActivity.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) System.out.println("-- started: " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction()));
    }
}
