/*
 * Checks, under Robolectric, the storage and checks that download jobs rely on: DownloadDB rows
 * and their states, FavoriteDB entries, DownloadUtils' exists, validator and path, and
 * DownloadManager's failure path. Each test gets a fresh AppHost in setUp and closes it in
 * tearDown. Rows are keyed by a download id string, and states are DownloadServices' own
 * constants. DownloadManager's outcome is polled with host.until for up to 10000 ms rather than
 * read at once.
 */
package com.meldeto.dl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.meldeto.dl.database.DownloadDB;
import com.meldeto.dl.database.FavoriteDB;
import com.meldeto.dl.download.DownloadManager;
import com.meldeto.dl.services.DownloadServices;
import com.meldeto.dl.utils.DownloadUtils;
import com.meldeto.dl.utils.Preference;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the download jobs rest on: the two databases, DownloadUtils' checks of a download row
 * and DownloadManager's failure path.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * These state names come from DownloadServices rather than literals, so the assertions follow
     * whatever strings the service writes.
     */
    private static final String FINISH = DownloadServices.DOWNLOAD_FINISH;
    private static final String RUNNING = DownloadServices.DOWNLOAD_RUNNING;
    private static final String FAILED = DownloadServices.DOWNLOAD_FAILED;

    private AppHost host;
    private Application app;
    private DownloadDB db;
    /**
     * This is the save folder Preference holds at setUp, before
     * validatorChecksTheFolderAndClearsTheFile changes it; rows placed here resolve to real files
     * under it.
     */
    private String folder;

    @Before
    public void setUp() {
        host = new AppHost();
        app = AppHost.app();
        db = new DownloadDB(app);
        folder = new Preference(app).getSavePath();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void downloadRowsAreStoredReadAndListed() {
        assertFalse(db.exists("a"));
        assertTrue(db.data("a").isEmpty());
        // A true return means the row was inserted.
        assertTrue(db.add("a", "v1", "320x240", "a.mp4", "http://h/a", "/save", false, 10L, "http://h/t"));
        db.add("b", "v2", "848x480", "b.mp4", "http://h/b", "content://tree", true, 0L, "");
        db.add("c", "v3", "1280x720", "c.mp4", "http://h/c", "/save", false, 0L, "");
        assertTrue(db.exists("a"));
        HashMap<String, String> a = db.data("a");
        // data hands every column back as a string: isUri false reads "0" and size 10L reads "10".
        assertEquals("a.mp4 /save 0 10 http://h/a http://h/t", a.get("filename") + " " + a.get("savePath") + " " + a.get("isUri")
                + " " + a.get("size") + " " + a.get("url") + " " + a.get("thumb"));
        assertEquals("1", db.data("b").get("isUri"));
        // A freshly added row has no state, so state returns null, the same as for an id that was
        // never added.
        assertNull(db.state("a"));
        assertNull(db.state("unknown"));

        db.updateState("a", RUNNING);
        db.updateSize("a", 600000L);
        db.updateState("b", FINISH);
        // The three-argument updateState also stores a message, which downloadList exposes under
        // "msg".
        db.updateState("c", FAILED, "HTTP CODE : 404");
        assertEquals(RUNNING, db.state("a"));
        assertEquals("600000", db.data("a").get("size"));
        // newest first, with the message
        ArrayList<HashMap<String, String>> list = db.downloadList();
        // Rows were added as a, b, c, so newest first reads c, b, a.
        assertEquals("c b a", list.get(0).get("dlid") + " " + list.get(1).get("dlid") + " " + list.get(2).get("dlid"));
        assertEquals("HTTP CODE : 404", list.get(0).get("msg"));
        // every row not finished
        ArrayList<String> unfinished = db.stopList();
        // b is the only finished row, so stopList returns a (running) and c (failed).
        assertEquals(2, unfinished.size());
        assertTrue(unfinished.contains("a") && unfinished.contains("c"));

        db.delete("a");
        // Deleting an id that is not there is expected to do nothing and not throw.
        db.delete("unknown");
        assertFalse(db.exists("a"));
        // Of the three rows, only b and c remain after a is deleted.
        assertEquals(2, db.count());
    }

    @Test
    public void favouritesAreStoredListedNewestFirstAndDeleted() {
        FavoriteDB favorites = new FavoriteDB(app);
        assertTrue(favorites.list().isEmpty());
        // Favourites also list newest first, so x2 (added last) comes before x1.
        assertTrue(favorites.add("x1", "First", 65L, "http://h/1.png"));
        favorites.add("x2", "Second", 0L, "");
        assertTrue(favorites.exists("x1"));
        assertFalse(favorites.exists("x3"));
        ArrayList<HashMap<String, String>> list = favorites.list();
        assertEquals("x2", list.get(0).get("videoID"));
        HashMap<String, String> first = list.get(1);
        assertEquals("x1 First 65 http://h/1.png", first.get("videoID") + " " + first.get("title") + " " + first.get("duration") + " " + first.get("thumb"));
        favorites.delete("x1");
        // Deleting the absent x3 leaves x2 as the only entry.
        favorites.delete("x3");
        assertFalse(favorites.exists("x1"));
        assertEquals(1, favorites.list().size());
    }

    @Test
    public void existsKeepsLiveRowsAndDropsDeadOnes() {
        DownloadUtils utils = new DownloadUtils(app);
        // Entry i pairs with live[i] below; the null entry leaves that row with no state at all.
        String[] states = {FAILED, DownloadServices.DOWNLOAD_STOP, RUNNING, FINISH, null};
        for (int i = 0; i < states.length; i++) {
            db.add("d" + i, "v", "320x240", "d.mp4", "http://h/d", folder, false, 0L, "");
            if (states[i] != null) db.updateState("d" + i, states[i]);
        }
        assertFalse(utils.exists("unknown"));
        // failed, stopped and state-less rows go, running and finished ones stay
        boolean[] live = {false, false, true, true, false};
        for (int i = 0; i < states.length; i++) {
            // The state serves as the assertion message, so a failure names the state. db.exists
            // is checked as well because utils.exists is expected to delete dead rows, not just
            // report them.
            assertEquals(states[i], live[i], utils.exists("d" + i));
            assertEquals(states[i], live[i], db.exists("d" + i));
        }
    }

    @Test
    public void validatorChecksTheFolderAndClearsTheFile() throws IOException {
        DownloadUtils utils = new DownloadUtils(app);
        Preference preference = new Preference(app);
        assertFalse(utils.validator("unknown"));
        // An unknown id fails validation and toasts its id.
        assertEquals("The download unknown was not found.", ShadowToast.getTextOfLatestToast());

        // a save folder that is gone: the row goes and the save folder is set back to Downloads
        String gone = new File(folder, "gone").getAbsolutePath();
        preference.updateSavePath(gone, false);
        db.add("g", "v", "320x240", "g.mp4", "http://h/g", gone, false, 0L, "");
        assertFalse(utils.validator("g"));
        assertFalse(db.exists("g"));
        // After the missing folder, Preference's save path falls back to the public Downloads
        // directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), preference.getSavePath());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(gone));

        // an old file of the same name is removed before the download writes it
        File old = new File(folder, "o.mp4");
        // Ten zero bytes under the row's file name stand for a file left from an earlier download.
        Files.write(old.toPath(), new byte[10]);
        db.add("o", "v", "320x240", "o.mp4", "http://h/o", folder, false, 0L, "");
        assertTrue(utils.validator("o"));
        assertFalse(old.exists());
        assertTrue(db.exists("o"));
        // A second validation passes with no old file present, so passing does not hinge on a file
        // being there.
        assertTrue(utils.validator("o"));
    }

    @Test
    public void pathIsTheLocalFileOnlyOnceFinished() {
        DownloadUtils utils = new DownloadUtils(app);
        db.add("p", "v", "320x240", "p.mp4", "http://h/p", folder, false, 0L, "");
        db.updateState("p", RUNNING);
        // While the row is only running, path gives null.
        assertNull(utils.path("p"));
        db.updateState("p", FINISH);
        assertEquals("file://" + folder + "/p.mp4", utils.path("p"));
        assertNull(utils.path("unknown"));
    }

    @Test
    public void aFailedRequestMarksTheRowFailed() {
        // The host's server has no such file, so the request is expected to get HTTP 404.
        db.add("f", "v", "240", "f.mp4", host.server.url() + "/media/nothing_240.mp4", folder, false, 0L, "");
        new DownloadManager(app, "f").start();
        assertTrue(host.until(() -> FAILED.equals(db.state("f")), 10000));
        assertTrue(db.downloadList().get(0).get("msg").startsWith("HTTP CODE : 404"));
        Intent failed = null;
        // All broadcasts are scanned and the last one carrying the failed state is kept.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (FAILED.equals(intent.getStringExtra("state"))) failed = intent;
        }
        assertEquals("f", failed.getStringExtra("dlid"));
        assertTrue(failed.getStringExtra("msg").startsWith("HTTP CODE : 404"));
        // After the failure, no file of that name is left in the folder.
        assertFalse(new File(folder, "f.mp4").exists());

        // into a storage tree that no provider serves: failed as well, never finished
        db.add("t", "v", "240", "t.mp4", host.server.url() + "/media/xmusic01_240.mp4",
                "content://com.android.externalstorage.documents/tree/primary%3AMovies", true, 0L, "");
        // The row is flagged as a URI (isUri true), so the job writes through a document tree that
        // no provider serves.
        new DownloadManager(app, "t").start();
        assertTrue(host.until(() -> FAILED.equals(db.state("t")), 10000));
    }
}
