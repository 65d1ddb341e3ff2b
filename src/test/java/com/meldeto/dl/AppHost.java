package com.meldeto.dl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meldeto.dl.activity.SplashScreen;
import com.meldeto.dl.services.DownloadServices;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

/**
 * What a phone gives the app and Robolectric does not: the stand-in servers with the app pointed at
 * them (dl.server), a main looper and network that are let run until things settle, services that
 * are really started when the app asks, and a reading of what the screen shows.
 */
public class AppHost {
    public final StandInServer server;
    private final List<HttpServer> others = new ArrayList<>();
    private DownloadServices downloadServices;
    private int startId;

    public AppHost() {
        server = StandInServer.start(0);
        // The app reads dl.server to find its server. close() clears it, so a later run does not
        // inherit it.
        System.setProperty("dl.server", server.url());
    }

    public void close() {
        System.clearProperty("dl.server");
        server.stop();
        for (HttpServer other : others) other.stop(0);
    }

    /** The url of a server on this machine that answers every request with 200 and this body. */
    public String answering(String body) throws IOException {
        // Port 0 lets the system pick a free port, read back at the return. A backlog of 0 takes
        // the system default.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        // Kept, so that close() stops it.
        others.add(other);
        return "http://127.0.0.1:" + other.getAddress().getPort();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The storage permissions, as a user who allowed them. */
    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Runs the start-up chain from the step behind the device check, as tests and tries do: the
     * check is a licence-type check that refuses on any build the maker did not sign, so it stays
     * where it is and the chain is begun from the step after it. Returns the splash screen once it
     * has started the next screen or shows a dialog.
     */
    public SplashScreen behindCheck() {
        // Granted before the splash screen starts, so it starts with the permissions already
        // allowed.
        grantStorage();
        SplashScreen splash = launch(SplashScreen.class, new Intent());
        // A dialog shown by the check is closed, and the chain is begun at requestPermission
        // instead.
        Dialog refused = dialog();
        if (refused != null) refused.dismiss();
        call(splash, "requestPermission");
        // peekNextStartedActivity leaves the start queued, so the caller can still take it with
        // getNextStartedActivity.
        until(() -> shadowOf(splash).peekNextStartedActivity() != null || dialog() != null, 10000);
        return splash;
    }

    /** Calls the object's own method of that name that takes no arguments. */
    public static Object call(Object target, String method) {
        try {
            Method m = target.getClass().getDeclaredMethod(method);
            // getDeclaredMethod finds only methods declared on the object's own class, not
            // inherited ones. setAccessible lets a private method be called.
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            // A missing name, or an exception inside the method, fails the caller at once, with
            // the cause attached.
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        // setup() takes the activity through create, start and resume until it is visible, as
        // after a normal launch.
        return controller.setup().get();
    }

    /** Runs the main looper and the services the app started until done() holds or ms pass. */
    public boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // idle() runs every main-thread task that is due, so callbacks posted from network
            // threads run before done() is checked.
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            if (done.getAsBoolean()) return true;
            // done() is checked before the deadline, so it runs at least once, even with ms of 0.
            if (System.currentTimeMillis() > end) return false;
            try {
                // The short sleeps let work on other threads, such as network calls, go on between
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if time had run out.
                return false;
            }
        }
    }

    /** Runs for ms, or less once what the activity shows has stayed the same for a second. */
    public void settle(Activity activity, long ms) {
        // One-element arrays, since a lambda may only capture locals that are never reassigned.
        final String[] last = {""};
        final long[] changed = {System.currentTimeMillis()};
        until(() -> {
            String now = screen(activity);
            if (!now.equals(last[0])) {
                last[0] = now;
                changed[0] = System.currentTimeMillis();
            }
            // changed starts at the moment of the call, so at least a second passes unless ms is
            // shorter.
            return System.currentTimeMillis() - changed[0] > 1000;
        }, ms);
    }

    private void startServices() {
        Intent intent;
        // Every queued start is taken, including starts made while idle() ran.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Starts of any other service are dropped.
            if (!DownloadServices.class.getName().equals(intent.getComponent().getClassName())) continue;
            // One instance serves all starts, as on a device, and startId counts 1, 2, 3 across
            // them.
            if (downloadServices == null) {
                downloadServices = Robolectric.buildService(DownloadServices.class).create().get();
            }
            downloadServices.onStartCommand(intent, 0, ++startId);
        }
    }

    public Service downloadServices() {
        return downloadServices;
    }

    /** The showing dialog, if any. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing is checked too.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The visible texts of the activity, then those of a showing dialog. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // isShown is false when the view or any parent is hidden, so hidden texts are left out.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Buttons are put in brackets, so a label and a button with the same text can be
                // told apart.
                out.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    /** The shown view (in a showing dialog first) with this id name or this text, or null. */
    public static View find(Activity activity, String name) {
        Dialog dialog = dialog();
        View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), activity, name);
        // The dialog is searched first, since it lies over the activity.
        return found != null ? found : find(activity.getWindow().getDecorView(), activity, name);
    }

    private static View find(View view, Activity activity, String name) {
        if (!view.isShown()) return null;
        // A view without an id has NO_ID, which is -1, so only positive ids are looked up.
        if (view.getId() > 0) {
            try {
                if (name.equals(activity.getResources().getResourceEntryName(view.getId()))) return view;
            } catch (RuntimeException ignored) {
                // an id without a name
            }
        }
        // contentEquals compares with any CharSequence, styled text included.
        if (view instanceof TextView && name.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), activity, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view, or the nearest parent that takes taps. */
    public static boolean tap(View view) {
        // Walks up the parents, so finding a row's text and tapping it reaches the clickable row.
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view != null && view.performClick();
    }
}
