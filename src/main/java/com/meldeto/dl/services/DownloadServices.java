/*
 * Runs downloads in the background. Each start Intent carries an action and a dlid, and the
 * service keeps one DownloadManager per dlid in a map for as long as the service lives. A start
 * replaces any running manager for that id. A stop ends the running manager, or, when none is
 * running, removes the id's database record. The string constants name both the Intent actions and
 * the download states that other classes compare against the database.
 */
package com.meldeto.dl.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.meldeto.dl.database.DownloadDB;
import com.meldeto.dl.download.DownloadManager;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadServices extends Service {
    public static String DOWNLOAD_RUNNING = "DOWNLOAD_RUNNING";
    public static String DOWNLOAD_STOP = "DOWNLOAD_STOP";
    public static String DOWNLOAD_FINISH = "DOWNLOAD_FINISH";
    public static String DOWNLOAD_INITIALING = "DOWNLOAD_INITIALING";
    public static String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    public static String DOWNLOAD_UPDATE = "DOWNLOAD_UPDATE";
    public static String DOWNLOAD_START = "DOWNLOAD_START";

    private DownloadServices context;
    private HashMap<String, DownloadManager> listDownload;
    private DownloadDB downloadDB;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        downloadDB = new DownloadDB(context);
        listDownload = new HashMap<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An Intent with no action, an unknown action, or a missing or empty dlid is ignored.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            String dlid = intent.getStringExtra("dlid");
            if (dlid != null && !dlid.isEmpty()) {
                if (StringUtils.equals(action, DOWNLOAD_START)) start(dlid);
                if (StringUtils.equals(action, DOWNLOAD_STOP)) stop(dlid);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until the next
        // start call, and the map of managers is lost with it.
        return START_NOT_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only through start Intents.
        return null;
    }

    private void start(String dlid) {
        // Stopping the old manager first keeps a single manager per dlid.
        if (listDownload.get(dlid) != null) {
            DownloadManager downloadManager = listDownload.get(dlid);
            if (downloadManager != null) downloadManager.stop();
            listDownload.remove(dlid);
        }

        DownloadManager downloadManager = new DownloadManager(context, dlid);
        downloadManager.start();
        listDownload.put(dlid, downloadManager);
    }

    private void stop(String dlid) {
        DownloadManager downloadManager = listDownload.get(dlid);
        if (downloadManager != null) {
            downloadManager.stop();
            listDownload.remove(dlid);
        } else {
            if (downloadDB.exists(dlid)) downloadDB.delete(dlid);
        }
    }
}
