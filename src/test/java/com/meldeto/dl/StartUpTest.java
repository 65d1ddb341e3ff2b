package com.meldeto.dl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.meldeto.dl.activity.ConnectFacebook;
import com.meldeto.dl.activity.MainPage;
import com.meldeto.dl.activity.SplashScreen;
import com.meldeto.dl.ads.AdSakti;
import com.meldeto.dl.utils.Preference;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The splash gate, the start-up chain behind the device check with its failure dialogs and
 * their retries, and ConnectFacebook.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    // Nothing listens there: the server is down.
    private static final String DOWN = "http://127.0.0.1:1";

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    // Online the device check refuses, offline there is no internet; either way only Exit,
    // and Exit or back ends the app.
    @Test
    public void splashOffersOnlyExit() {
        SplashScreen splash = AppHost.launch(SplashScreen.class, new Intent());
        assertOnlyExit(splash, R.string.unautorized);
        // Back goes to the dialog, which has the focus, not to the activity.
        AppHost.dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app takes itself to be offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreen offline = AppHost.launch(SplashScreen.class, new Intent());
        assertOnlyExit(offline, R.string.noinet);
        assertTrue(AppHost.tap(AppHost.find(offline, offline.getString(R.string.exit))));
        // Exit may finish the activity after the tap returns, so this waits up to 10000.
        assertTrue(host.until(offline::isFinishing, 10000));
        // Exit must start nothing; no next screen may follow.
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    private static void assertOnlyExit(Activity activity, int message) {
        String screen = AppHost.screen(activity);
        assertTrue(screen, screen.contains(activity.getString(message)));
        // Checked with brackets, so the same word inside the message text does not count as a
        // button.
        assertTrue(screen, screen.contains("[" + activity.getString(R.string.exit) + "]"));
        assertFalse(screen, screen.contains("[" + activity.getString(R.string.tryagain) + "]"));
    }

    // Config fetched with a signature the server accepts and stored, token from the digest
    // handshake, no Facebook app -> MainPage. The stored config turns AdMob on in AdSakti, but the
    // ads never load, so showInterstitial() stays false and actions go on.
    @Test
    public void chainStoresConfigAndTokenThenMainPage() {
        LinearLayout banner = new LinearLayout(AppHost.app());
        AdSakti noIds = new AdSakti(AppHost.app());
        noIds.smartBanner(banner);
        // No config stored yet: the banner gets no ad view and no interstitial shows.
        assertEquals(0, banner.getChildCount());
        assertFalse(noIds.showInterstitial());

        SplashScreen splash = host.behindCheck();
        assertStarted(splash, MainPage.class);
        Preference preference = new Preference(splash);
        assertEquals("standin-client", preference.username());
        assertEquals("standin-dmkey", preference.dmkey());
        assertEquals("standin-admob-app", preference.getGoogleAppId());
        // 5 is the value the served config sets; tokenFailureRetriesFromHandshake relies on it to
        // tell a refetch apart.
        assertEquals(5, preference.getRandomFinish());
        assertFalse(preference.token().isEmpty());

        AdSakti adSakti = new AdSakti(splash);
        adSakti.smartBanner(banner);
        // With the stored config the banner now gets one child.
        assertEquals(1, banner.getChildCount());
        adSakti.getInterstitial();
        // Twenty calls, so no call count lets an interstitial through while nothing has loaded.
        for (int i = 0; i < 20; i++) assertFalse(adSakti.showInterstitial());
    }

    private static void assertStarted(Activity from, Class<? extends Activity> next) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent compares as null, and the screen text serves as the failure message.
        assertEquals(AppHost.screen(from), next.getName(), intent == null ? null : intent.getComponent().getClassName());
        // The screen must finish itself on the way on, or back would return to it.
        assertTrue(from.isFinishing());
    }

    // Storage denied -> the dialog's Try again asks again; allowed then -> on to MainPage.
    @Test
    public void deniedStorageAsksAgain() {
        SplashScreen splash = AppHost.launch(SplashScreen.class, new Intent());
        // The device-check dialog is dismissed so the screen text holds only the permission
        // dialog.
        AppHost.dialog().dismiss();
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // One denied permission of the two is enough for the rejection dialog; 112 is the code the
        // activity asks with.
        splash.onRequestPermissionsResult(112, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(AppHost.screen(splash).contains(splash.getString(R.string.permission_rejected)));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // A rejection asks nothing by itself; only Try again asks again.
        assertNull(shadowOf(splash).getLastRequestedPermission());

        assertTrue(AppHost.tap(AppHost.find(splash, splash.getString(R.string.tryagain))));
        host.until(() -> shadowOf(splash).getLastRequestedPermission() != null, 10000);
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(112, asked.requestCode);
        assertEquals(Arrays.asList(perms), Arrays.asList(asked.requestedPermissions));
        // Taken off the queue so the wait below sees only the next screen.
        shadowOf(splash).getNextStartedActivity(); // the system's permission request

        // Granted before the result arrives, since the activity may check the permissions again
        // itself.
        AppHost.grantStorage();
        splash.onRequestPermissionsResult(112, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        host.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
        assertStarted(splash, MainPage.class);
    }

    // With the config server down, or answering with no JSON -> config_failed; its Try again
    // fetches the config again and goes on once the server is back.
    @Test
    public void configFailureRetriesConfig() throws IOException {
        // Two failure forms: no listener on the port and an answer that is not JSON.
        for (String server : new String[]{DOWN, host.answering("<html>busy</html>")}) {
            System.setProperty("dl.server", server);
            SplashScreen splash = host.behindCheck();
            // An empty username shows the config was not stored.
            assertEquals("", new Preference(splash).username());
            retry(splash, R.string.config_failed);
            assertEquals("standin-client", new Preference(splash).username());
            // Cleared so the second round fetches the config again and does not skip it.
            new Preference(splash).editor().clear().commit();
        }
    }

    // Config stored, then the video API down -> get_token_failed; its Try again starts again
    // from the handshake (the stored config is not fetched again).
    @Test
    public void tokenFailureRetriesFromHandshake() {
        AppHost.grantStorage();
        SplashScreen splash = AppHost.launch(SplashScreen.class, new Intent());
        AppHost.dialog().dismiss();
        // The chain is started by hand here, so dl.server can be changed after the config request
        // has begun.
        AppHost.call(splash, "requestPermission");
        // The config request already has its client; what comes after it finds the server down.
        System.setProperty("dl.server", DOWN);
        host.until(() -> AppHost.dialog() != null, 10000);
        Preference preference = new Preference(splash);
        assertEquals("standin-client", preference.username());
        assertEquals("", preference.token());
        // A marker: a refetched config would set this back to 5.
        preference.editor().putInt("random_finish", 99).commit();

        retry(splash, R.string.get_token_failed);
        assertFalse(preference.token().isEmpty());
        assertEquals(99, preference.getRandomFinish());
    }

    /** The failure dialog shows message with Try again and Exit; with the server back Try again reaches MainPage. */
    private void retry(SplashScreen splash, int message) {
        String screen = AppHost.screen(splash);
        assertTrue(screen, screen.contains(splash.getString(message)));
        assertTrue(screen, screen.contains("[" + splash.getString(R.string.exit) + "]"));
        assertNull(shadowOf(splash).getNextStartedActivity());

        System.setProperty("dl.server", host.server.url());
        assertTrue(AppHost.tap(AppHost.find(splash, splash.getString(R.string.tryagain))));
        // peek, not get, so assertStarted can still take the intent.
        host.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
        assertStarted(splash, MainPage.class);
    }

    // With the Facebook app installed -> ConnectFacebook. There login reports the sign-in error
    // and stays; the second button goes on to MainPage.
    @Test
    public void facebookAppLeadsToConnectFacebook() {
        PackageInfo katana = new PackageInfo();
        katana.packageName = "com.facebook.katana";
        shadowOf(AppHost.app().getPackageManager()).installPackage(katana);
        SplashScreen splash = host.behindCheck();
        // Kept to start ConnectFacebook with the same intent and extras the splash sent.
        Intent intent = shadowOf(splash).peekNextStartedActivity();
        assertStarted(splash, ConnectFacebook.class);

        ConnectFacebook connect = AppHost.launch(ConnectFacebook.class, intent);
        String failed = connect.getString(R.string.connect_fb_failed);
        assertTrue(AppHost.tap(AppHost.find(connect, "buttonLogin")));
        // The sign-in fails here, so the toast comes once the attempt ends; the wait allows 10000.
        assertTrue(host.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(connect.isFinishing());
        assertNull(shadowOf(connect).getNextStartedActivity());

        assertTrue(AppHost.tap(AppHost.find(connect, "buttonSkip")));
        assertStarted(connect, MainPage.class);
    }
}
