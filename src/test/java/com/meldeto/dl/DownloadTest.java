/*
 * Drives the download features through real screens under Robolectric: each test gets a fresh
 * AppHost and reads the same DownloadDB and save folder the app uses, so the checks can cover both
 * what a screen shows and the stored state and file. Helpers open ViewVideo behind the device
 * check, walk the FAB menu to a format row, and read the intents an activity started, which are
 * taken from Robolectric's queues one at a time. Asynchronous work is awaited with host.until,
 * which polls a condition under a timeout instead of sleeping. stalledMedia serves a transfer that
 * blocks on a latch, so a download can be caught while it is still running.
 */
package com.meldeto.dl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;
import com.meldeto.dl.activity.Download;
import com.meldeto.dl.activity.Favorite;
import com.meldeto.dl.activity.VideoPlayer;
import com.meldeto.dl.activity.ViewVideo;
import com.meldeto.dl.database.DownloadDB;
import com.meldeto.dl.database.FavoriteDB;
import com.meldeto.dl.dialog.DialogDownload;
import com.meldeto.dl.dialog.DownloadProgress;
import com.meldeto.dl.services.DownloadServices;
import com.meldeto.dl.utils.Preference;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The download jobs as a user runs them: ViewVideo's FAB menu (download, play, share, Facebook),
 * the progress dialog, the Downloads screen and the Favourites screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String FILE_720 = "Live_ _Night_Day_ set_+xmusic01_1280x720.mp4";
    private static final String FILE_240 = "Live_ _Night_Day_ set_+xmusic01_320x240.mp4";

    /**
     * host owns the app and the local server for one test; db and folder come from the app's own
     * context, so they see what the screens write.
     */
    private AppHost host;
    private DownloadDB db;
    private String folder;

    @Before
    public void setUp() {
        host = new AppHost();
        db = new DownloadDB(AppHost.app());
        // The save folder is whatever Preference holds when the test starts, and every expected
        // path and url is resolved against it.
        folder = new Preference(AppHost.app()).getSavePath();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void downloadFromTheMenuWritesTheFileAndShowsProgress() throws IOException {
        ViewVideo video = video();
        // Picking the 720 row stores the job under the id xmusic01_720, the video id joined to the
        // height.
        pick(video, "Download", "MP4 1280x720");
        assertTrue(db.exists("xmusic01_720"));
        // The Open button shows once the transfer ends; the poll allows up to 10 seconds.
        assertTrue(host.until(() -> AppHost.find(video, "Open") != null, 10000));
        assertTrue(AppHost.dialog() instanceof DownloadProgress);
        // 600000 bytes divided by 1024 is 585.94, shown to one decimal as 585.9 KB on both sides
        // of the counter, next to 100%.
        assertTrue(AppHost.screen(video).contains("585.9 KB\n / \n585.9 KB\n100%"));
        assertNotNull(host.downloadServices());
        assertEquals(DownloadServices.DOWNLOAD_FINISH, db.state("xmusic01_720"));
        // the Content-Length of the 720 media
        assertEquals(600000, new File(folder, FILE_720).length());
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // posted by the download's thread just after it reports the finish
        assertTrue(host.until(() -> shadowOf(notifications).getAllNotifications().size() == 1, 10000));
        // on a channel that exists, without which Android 8 and later drop it
        assertNotNull(notifications.getNotificationChannel(shadowOf(notifications).getAllNotifications().get(0).getChannelId()));

        // the same resolution again opens its progress, no second download
        AppHost.tap(AppHost.find(video, "Hide"));
        pick(video, "Download", "MP4 1280x720");
        // Picking the same row again must not queue a start for DownloadServices; a null from
        // peekNextStartedService means nothing new was started.
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
        assertTrue(host.until(() -> AppHost.find(video, "Open") != null, 10000));
        // Still a single row in the database, so the repeat added no duplicate job.
        assertEquals(1, db.downloadList().size());
        AppHost.tap(AppHost.find(video, "Open"));
        assertEquals("file://" + folder + "/" + FILE_720, played(video));

        // a download still running (its server holds the rest) opens its progress; Cancel stops it
        CountDownLatch release = new CountDownLatch(1);
        // The job is inserted directly, pointing at a local server that blocks after its first
        // 1000 bytes, then started the way the app starts jobs: DOWNLOAD_START with the id in
        // dlid.
        db.add("xmusic01_240", "xmusic01", "320x240", FILE_240, stalledMedia(release), folder, false, 0L, "");
        AppHost.app().startService(new Intent(AppHost.app(), DownloadServices.class)
                .setAction(DownloadServices.DOWNLOAD_START).putExtra("dlid", "xmusic01_240"));
        // RUNNING holds while bytes are still arriving; the server cannot finish until release is
        // counted down.
        assertTrue(host.until(() -> DownloadServices.DOWNLOAD_RUNNING.equals(db.state("xmusic01_240")), 10000));
        // Picking the 240 row while its job runs opens that job's progress instead of starting it
        // again.
        pick(video, "Download", "MP4 320x240");
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
        assertTrue(host.until(() -> AppHost.find(video, "Cancel") != null, 10000));
        AppHost.tap(AppHost.find(video, "Cancel"));
        // the service takes the stop before the server goes on
        assertTrue(host.until(() -> shadowOf(AppHost.app()).peekNextStartedService() == null, 10000));
        // Only now does the server thread return and close the socket, so the service sees the end
        // of the stream after it already has the stop.
        release.countDown();
        // Cancel removes the job row, and the service broadcasts the stop state under this dlid.
        assertTrue(host.until(() -> !db.exists("xmusic01_240"), 10000));
        assertTrue(shadowOf(AppHost.app()).getBroadcastIntents().stream().anyMatch(i -> "xmusic01_240".equals(i.getStringExtra("dlid"))
                && DownloadServices.DOWNLOAD_STOP.equals(i.getStringExtra("state"))));
    }

    @Test
    public void playStreamsUntilDownloadedThenPlaysTheFile() {
        ViewVideo video = video();
        pick(video, "Play", "MP4 320x240");
        // Before any download, Play streams straight from the server's media path.
        assertEquals(host.server.url() + "/media/xmusic01_240.mp4", played(video));

        // The same format is then downloaded and its progress dialog hidden, after which Play
        // switches to the local file.
        pick(video, "Download", "MP4 320x240");
        assertTrue(host.until(() -> AppHost.find(video, "Open") != null, 10000));
        AppHost.tap(AppHost.find(video, "Hide"));
        pick(video, "Play", "MP4 320x240");
        assertEquals("file://" + folder + "/" + FILE_240, played(video));
    }

    @Test
    public void shareDownloadsFirstThenOpensTheChooser() {
        ViewVideo video = video();
        pick(video, "Share", "MP4 320x240");
        // Share with nothing downloaded starts a download first; the chooser starts only after it
        // finishes, and by then the progress dialog is gone.
        assertTrue(host.until(() -> shadowOf(video).peekNextStartedActivity() != null, 10000));
        assertEquals(DownloadServices.DOWNLOAD_FINISH, db.state("xmusic01_240"));
        assertShared(shadowOf(video).getNextStartedActivity());
        assertNull(AppHost.dialog());

        // finished: straight to the chooser
        pick(video, "Share", "MP4 320x240");
        // The file is already finished, so no service start is queued and the chooser comes at
        // once.
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
        assertShared(shadowOf(video).getNextStartedActivity());

        // finished in a storage location whose file path can't be told: a message, no chooser
        String document = "content://com.android.externalstorage.documents/document/primary%3AMovies";
        // A finished row whose folder is a document Uri rather than a file path; the toast formats
        // the file name and that location into share_uri_null.
        db.add("xmusic01_720", "xmusic01", "1280x720", FILE_720, "http://x/a", document, true, 0L, "");
        db.updateState("xmusic01_720", DownloadServices.DOWNLOAD_FINISH);
        pick(video, "Share", "MP4 1280x720");
        assertEquals(video.getString(R.string.share_uri_null, FILE_720, document), ShadowToast.getTextOfLatestToast());
        // No chooser was started for it.
        assertNull(shadowOf(video).getNextStartedActivity());
    }

    @Test
    public void facebookUploadAsksForTheAppAndDownloadsFirst() {
        ViewVideo video = video();
        // Without the package the download still completes, and a message dialog then says
        // Facebook is not installed; the dialog is dismissed so it can't satisfy the checks that
        // follow.
        pick(video, "Upload to Facebook", "MP4 320x240");
        assertTrue(host.until(() -> AppHost.screen(video).contains("Facebook is not installed"), 10000));
        assertEquals(DownloadServices.DOWNLOAD_FINISH, db.state("xmusic01_240"));
        AppHost.dialog().dismiss();

        // with the app: the share dialog (stand-in) takes it and nothing else shows
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Registering a package under this name makes the app count as installed.
        shadowOf(AppHost.app().getPackageManager()).installPackage(facebook);
        pick(video, "Upload to Facebook", "MP4 320x240");
        // The condition never holds, so this only runs the app for 500 ms, letting any dialog,
        // service or activity appear before the null checks.
        host.until(() -> false, 500);
        assertNull(AppHost.dialog());
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
        assertNull(shadowOf(video).getNextStartedActivity());
        // The upload also leaves ViewVideo open.
        assertFalse(video.isFinishing());
    }

    @Test
    public void downloadsScreenShowsRowsAndActs() throws IOException {
        // Three rows: an older finished one with no file, a finished one whose 1000-byte file is
        // on disk for delete to remove, and a running one.
        db.add("xnews01_240", "xnews01", "320x240", "old.mp4", "http://x/c", folder, false, 0L, "");
        db.updateState("xnews01_240", DownloadServices.DOWNLOAD_FINISH);
        File file = new File(folder, "done.mp4");
        Files.write(file.toPath(), new byte[1000]);
        db.add("xmusic01_240", "xmusic01", "320x240", "done.mp4", "http://x/a", folder, false, 1000L, "");
        db.updateState("xmusic01_240", DownloadServices.DOWNLOAD_FINISH);
        db.add("xsport01_480", "xsport01", "848x480", "going.mp4", "http://x/b", folder, false, 2000L, "");
        db.updateState("xsport01_480", DownloadServices.DOWNLOAD_RUNNING);
        // The screen loads its rows asynchronously, so the wait is for the last of them.
        Download screen = AppHost.launch(Download.class, new Intent());
        assertTrue(host.until(() -> AppHost.find(screen, "going.mp4") != null, 10000));
        String rows = AppHost.screen(screen);
        // The whole screen text is the failure message; finished rows show 100% and the running
        // one shows 0% until a broadcast says otherwise.
        assertTrue(rows, rows.contains("DOWNLOAD_FINISH\n100%") && rows.contains("DOWNLOAD_RUNNING\n0%"));
        // live progress from the service's broadcasts
        AppHost.app().sendBroadcast(new Intent(DownloadServices.DOWNLOAD_UPDATE).putExtra("dlid", "xsport01_480")
                .putExtra("state", DownloadServices.DOWNLOAD_RUNNING).putExtra("percent", 42));
        // A DOWNLOAD_UPDATE carrying percent 42 for xsport01_480 redraws that row as 42%.
        assertTrue(host.until(() -> AppHost.find(screen, "42%") != null, 10000));

        // finished: play, Facebook, share, delete; no cancel
        AppHost.tap(AppHost.find(screen, "done.mp4"));
        // Tapping a row opens DialogDownload with the actions that fit the row's state.
        assertTrue(AppHost.dialog() instanceof DialogDownload);
        for (String id : new String[]{"play", "upFb", "share", "delete"}) assertNotNull(id, AppHost.find(screen, id));
        assertNull(AppHost.find(screen, "Cancel download"));
        AppHost.tap(AppHost.find(screen, "play"));
        assertEquals("file://" + folder + "/done.mp4", played(screen));
        // The row is tapped again before each action, reopening its dialog.
        AppHost.tap(AppHost.find(screen, "done.mp4"));
        AppHost.tap(AppHost.find(screen, "share"));
        assertShared(shadowOf(screen).getNextStartedActivity());
        AppHost.tap(AppHost.find(screen, "done.mp4"));
        AppHost.tap(AppHost.find(screen, "info"));
        Intent info = shadowOf(screen).getNextStartedActivity();
        // info opens ViewVideo for the row's video id, xmusic01.
        assertEquals(ViewVideo.class.getName(), info.getComponent().getClassName());
        assertEquals("xmusic01", info.getStringExtra("videoID"));
        AppHost.tap(AppHost.find(screen, "done.mp4"));
        // delete removes the file on disk, the database row and the list row.
        AppHost.tap(AppHost.find(screen, "delete"));
        assertFalse(file.exists());
        assertFalse(db.exists("xmusic01_240"));
        assertTrue(host.until(() -> AppHost.find(screen, "done.mp4") == null, 10000));
        // the row that was below it goes as itself too
        AppHost.tap(AppHost.find(screen, "old.mp4"));
        AppHost.tap(AppHost.find(screen, "delete"));
        assertFalse(db.exists("xnews01_240"));
        assertTrue(host.until(() -> AppHost.find(screen, "old.mp4") == null, 10000));

        // running: only cancel, which stops it
        AppHost.tap(AppHost.find(screen, "going.mp4"));
        // A running row's dialog offers no play action.
        assertNull(AppHost.find(screen, "play"));
        AppHost.tap(AppHost.find(screen, "Cancel download"));
        // Cancel asks the service to stop by starting it with DOWNLOAD_STOP; the row then leaves
        // both the screen and the database.
        assertEquals(DownloadServices.DOWNLOAD_STOP, shadowOf(AppHost.app()).peekNextStartedService().getAction());
        assertTrue(host.until(() -> AppHost.find(screen, "going.mp4") == null, 10000));
        assertFalse(db.exists("xsport01_480"));
    }

    @Test
    public void favouritesScreenOpensAndDeletes() {
        // Rows are added in this order, and the screen lists the last added first.
        FavoriteDB favorites = new FavoriteDB(AppHost.app());
        favorites.add("xnews01", "Town meeting", 0L, "");
        // 125 is the duration that shows as 02:05, that is 2 minutes and 5 seconds.
        favorites.add("xmusic01", "Night set", 125L, "");
        favorites.add("xsport01", "Goal of the day", 0L, "");
        Favorite screen = AppHost.launch(Favorite.class, new Intent());
        assertTrue(host.until(() -> AppHost.find(screen, "Night set") != null, 10000));
        // newest first, durations as minutes:seconds
        assertTrue(AppHost.screen(screen).contains("Goal of the day\n02:05\nNight set"));
        // Tapping a row opens ViewVideo with that favourite's id.
        AppHost.tap(AppHost.find(screen, "Night set"));
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewVideo.class.getName(), open.getComponent().getClassName());
        assertEquals("xmusic01", open.getStringExtra("videoID"));
        // scrolled down, deleted below the top row, then the row that moved up: each goes as itself
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        // The order is Goal of the day, Night set, Town meeting; scrolling to position 2 and
        // idling the looper lays out the rows, so adapter position 1 has a view holder.
        rows.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.tap(rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete));
        assertFalse(favorites.exists("xmusic01"));
        assertTrue(host.until(() -> AppHost.find(screen, "Night set") == null, 10000));
        // With Night set gone, Town meeting has moved up to position 1, so the same position now
        // deletes xnews01.
        AppHost.tap(rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete));
        assertFalse(favorites.exists("xnews01"));
        assertTrue(host.until(() -> AppHost.find(screen, "Town meeting") == null, 10000));
        // Goal of the day, at position 0, is untouched.
        assertTrue(favorites.exists("xsport01"));
    }

    /** ViewVideo of xmusic01 behind the device check, once its FAB menu is there. */
    private ViewVideo video() {
        Activity splash = host.behindCheck();
        // the screen that the start-up chain opened is not followed here
        shadowOf(splash).clearNextStartedActivities();
        ViewVideo video = AppHost.launch(ViewVideo.class, new Intent().putExtra("videoID", "xmusic01"));
        // Share is one of the menu's actions, so its presence means the FAB menu is built.
        assertTrue(host.until(() -> AppHost.find(video, "Share") != null, 10000));
        return video;
    }

    /** Taps an action of the FAB menu (opening it when closed), then a row of the menu it shows. */
    private void pick(Activity activity, String action, String row) {
        // the menu opens and closes in steps posted with delays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FloatingActionMenu menu = (FloatingActionMenu) AppHost.find(activity, "optionMenu");
        if (!menu.isOpened()) {
            // Opens without animation; the idle after it still runs the delayed steps that show
            // the action buttons.
            menu.open(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(host.until(() -> AppHost.find(activity, action) != null, 10000));
        assertTrue(AppHost.tap(AppHost.find(activity, action)));
        // The action shows a list of formats, and the row with the given text, such as MP4
        // 320x240, is tapped once it appears.
        assertTrue(host.until(() -> AppHost.find(activity, row) != null, 10000));
        assertTrue(AppHost.tap(AppHost.find(activity, row)));
    }

    /** The url that the activity last gave VideoPlayer. */
    private static String played(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so each call reads the next
        // start; the check fails if that start was not VideoPlayer.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("videoUrl");
    }

    private static void assertShared(Intent chooser) {
        // A share is a chooser wrapping ACTION_SEND, which carries the file as EXTRA_STREAM.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A media server that sends the headers and the first bytes, then holds the rest until released. */
    private static String stalledMedia(CountDownLatch release) throws IOException {
        // Port 0 takes any free port, and a backlog of 1 covers the single connection; the socket
        // listens on loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept()) {
                // The headers promise 100000 bytes but only 1000 follow, so the client keeps
                // reading and the download stays RUNNING.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                client.getOutputStream().write(new byte[1000]);
                // Waits at most 30 seconds for release, after which both sockets close.
                release.await(30, TimeUnit.SECONDS);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // As a daemon the thread can't keep the JVM alive if the latch is never counted down.
        thread.setDaemon(true);
        thread.start();
        // The url targets the port just bound; the server never reads the path.
        return "http://127.0.0.1:" + server.getLocalPort() + "/media/stalled.mp4";
    }
}
