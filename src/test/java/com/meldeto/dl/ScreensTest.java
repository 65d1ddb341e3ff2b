/*
 * Exercises the settings, promotion and media screens against the local server that AppHost
 * starts. Folder choice in Setting is driven by handing results back to the activity as if a
 * picker had answered, then checking Preference, the shown text and the persisted Uri grant. The
 * promotion list is checked once it fills, then made to fail with a body that is no array, with a
 * stopped server and with no network. The viewers are checked for loading the url they were given.
 */
package com.meldeto.dl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.meldeto.dl.activity.PhotoViewer;
import com.meldeto.dl.activity.Promote;
import com.meldeto.dl.activity.Setting;
import com.meldeto.dl.activity.VideoPlayer;
import com.meldeto.dl.dialog.SettingSaf;
import com.meldeto.dl.utils.Preference;

import java.io.File;
import java.io.IOException;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Setting, Promote and PhotoViewer / VideoPlayer against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void settingStoresTreeUriOrWritablePath() {
        Preference preference = new Preference(AppHost.app());
        File start = folder("start");
        // Starts from a plain file path, not a tree Uri.
        preference.updateSavePath(start.getPath(), false);
        Setting setting = AppHost.launch(Setting.class, new Intent());
        assertEquals(start.getPath(), text(setting, R.id.saveFolder));

        // The system tree picker.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        Intent picker = pickFolder(setting);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The picker's answer comes with read and write grant flags, on which the persisted
        // permission checked below rests.
        shadowOf(setting).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree.toString(), preference.getSavePath());
        assertTrue(preference.getTreeUri());
        assertEquals(tree.toString(), text(setting, R.id.saveFolder));
        assertEquals(tree, setting.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // No tree picker on the device: DirectoryChooserActivity; an unwritable path is refused.
        shadowOf(AppHost.app()).checkActivities(true);
        // This folder is never created, so nothing can be written there.
        String missing = new File(start, "missing").getPath();
        chosen(setting, missing);
        // Refused: the toast names the path, and the saved tree Uri and its flag stay as they
        // were.
        assertEquals(setting.getString(R.string.setting_writable_failed, missing), ShadowToast.getTextOfLatestToast());
        assertEquals(tree.toString(), preference.getSavePath());
        assertTrue(preference.getTreeUri());

        File writable = folder("chosen");
        // A folder that exists replaces the tree Uri and clears the tree flag.
        chosen(setting, writable.getPath());
        assertEquals(writable.getPath(), preference.getSavePath());
        assertFalse(preference.getTreeUri());
        assertEquals(writable.getPath(), text(setting, R.id.saveFolder));

        assertTrue(AppHost.tap(setting.findViewById(R.id.buttonHelp)));
        assertTrue(AppHost.dialog() instanceof SettingSaf);
    }

    @Test
    public void promoteListsApps() {
        Promote promote = AppHost.launch(Promote.class, new Intent());
        RecyclerView recycler = promote.findViewById(R.id.recyclerView);
        // Rows arrive from the server asynchronously; once the first shows, all three are in the
        // adapter.
        assertTrue(host.until(() -> AppHost.find(promote, "Photo Frame") != null, 10000));
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertNotNull(AppHost.find(promote, "Clip Notes"));
        assertNotNull(AppHost.find(promote, "Tune Finder"));
    }

    @Test
    public void offlineScreensShowConnectionAndPromoteFailureShowsError() throws IOException {
        // a list that is no JSON array, then the server down
        System.setProperty("dl.server", host.answering("<html>busy</html>"));
        Promote busy = AppHost.launch(Promote.class, new Intent());
        assertTrue(host.until(() -> busy.findViewById(R.id.layout_error).isShown(), 10000));
        // Stopping the server and pointing dl.server back at it makes the request fail outright.
        host.server.stop();
        System.setProperty("dl.server", host.server.url());
        Promote failed = AppHost.launch(Promote.class, new Intent());
        assertTrue(host.until(() -> failed.findViewById(R.id.layout_error).isShown(), 10000));

        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both screens show their connection view at launch, and Setting
        // also hides its settings.
        shadowOf(cm).setActiveNetworkInfo(null);
        Promote promote = AppHost.launch(Promote.class, new Intent());
        assertTrue(promote.findViewById(R.id.connection).isShown());
        Setting setting = AppHost.launch(Setting.class, new Intent());
        assertTrue(setting.findViewById(R.id.connection).isShown());
        assertFalse(setting.findViewById(R.id.nestedScroll).isShown());
    }

    @Test
    public void photoViewerAndVideoPlayerShowTheirUrls() {
        String image = host.server.url() + "/img/filmstrip-xmusic01.png";
        PhotoViewer photo = AppHost.launch(PhotoViewer.class, new Intent().putExtra("imageUrl", image));
        ImageView imageView = photo.findViewById(R.id.imageView);
        // The image is fetched asynchronously, so a drawable appears only once it has loaded.
        assertTrue(host.until(() -> imageView.getDrawable() != null, 10000));

        String video = host.server.url() + "/media/xmusic01_240.mp4";
        VideoPlayer player = AppHost.launch(VideoPlayer.class, new Intent().putExtra("videoUrl", video));
        ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.videoView));
        // The shadow records the Uri given to the VideoView and whether start was called.
        assertEquals(video, videoView.getVideoURIString());
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
    }

    /** Taps Change and returns the folder picker it started. */
    private static Intent pickFolder(Setting setting) {
        assertTrue(AppHost.tap(setting.findViewById(R.id.buttonChange)));
        // getNextStartedActivity consumes the intent, so a later call sees only newer starts.
        Intent intent = shadowOf(setting).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Chooses path in DirectoryChooserActivity. */
    private static void chosen(Setting setting, String path) {
        Intent chooser = pickFolder(setting);
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // DirectoryChooserActivity's own result code and extra carry the chosen path.
        shadowOf(setting).receiveResult(chooser, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, path));
    }

    private static File folder(String name) {
        File folder = new File(AppHost.app().getCacheDir(), name);
        // isDirectory is checked first, so a folder left by an earlier call is reused and mkdirs
        // runs only when the folder is missing.
        assertTrue(folder.isDirectory() || folder.mkdirs());
        return folder;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
