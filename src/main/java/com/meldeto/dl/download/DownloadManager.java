/*
 * Downloads one file over HTTP on a worker thread, using a record looked up by id in the local
 * download database, and writes it either into a document tree through the storage access
 * framework or to a plain directory path. The constructor loads the record, marks it as
 * initialising and creates the thread without starting it. start runs run on that thread, and stop
 * raises a flag the copy loops check. Each state change is both broadcast through update and
 * stored with downloadDB.updateState. A clean finish triggers a media scan and a notification, and
 * a stop deletes the record.
 */
package com.meldeto.dl.download;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.app.NotificationCompat;

import com.meldeto.dl.R;
import com.meldeto.dl.activity.SplashScreen;
import com.meldeto.dl.database.DownloadDB;
import com.meldeto.dl.services.DownloadServices;
import com.meldeto.dl.utils.FileUtils;
import com.meldeto.dl.utils.SmartUtils;
import com.meldeto.dl.utils.Vector;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance serves one download id and one run, because a Thread can be started only once.
 */
public class DownloadManager implements Runnable {

    private final FileUtils fileUtils;
    private final SmartUtils smartUtils;
    private final DownloadDB downloadDB;
    private final Context context;
    private final Bitmap logoBitmap;

    private final String filename;
    private final String savePath;
    private final String dlid;
    private final String downloadUrl;
    private final String mimeType;
    private final boolean isUri;

    /**
     * Kept as a field so that run's finally block can disconnect it whichever branch was taken.
     */
    private HttpURLConnection conn;
    /**
     * Starts as the stored size and is replaced by the server's length when that is positive. It
     * is the divisor for percent and is sent with every broadcast.
     */
    private long size = 0;
    /**
     * Counts from zero on each run. Being a boxed Long, it goes into the intent through the
     * Serializable overload of putExtra.
     */
    private Long downloaded = 0L;
    /**
     * Empty until a failure sets it; every broadcast carries its current value.
     */
    private String msg = "";
    /**
     * Holds the last rounded percentage sent, so the copy loops broadcast only when the rounded
     * value changes.
     */
    private int percent = 0;

    /**
     * Written by the thread that calls stop and read by the download thread; volatile makes the
     * change visible to the copy loop.
     */
    private volatile boolean interrupted = false;
    private Thread thread;

    public DownloadManager(Context context, String dlid) {
        this.context = context;
        this.dlid = dlid;
        downloadDB = new DownloadDB(context);
        fileUtils = new FileUtils(context);
        smartUtils = new SmartUtils(this.context);

        // isUri holds when the stored flag is the string "1"; savePath is then a tree URI rather
        // than a directory.
        var item = downloadDB.data(dlid);
        filename = item.get("filename");
        savePath = item.get("savePath");
        isUri = item.get("isUri").equals("1");
        // Fixed here rather than read from the record, and used only as the notification's text.
        mimeType = "video/mp4";
        downloadUrl = item.get("url");
        // parseLong throws if the stored size is missing or not a number, so the record must hold
        // one.
        size = Long.parseLong(item.get("size"));

        // The initialising state is broadcast and stored before the thread exists, with msg still
        // empty.
        update(DownloadServices.DOWNLOAD_INITIALING);
        downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_INITIALING, msg);

        // Named after the download id; it runs only once start is called.
        thread = new Thread(this, dlid);
        var vectorImage = new Vector();
        // Built once here and used as the large icon of the finish notification.
        logoBitmap = vectorImage.getBitmap(context, context.getResources(), R.drawable.logo);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void run() {
        RandomAccessFile randomAccessFile = null;
        OutputStream outputStream = null;
        // Stays set unless the transfer starts and completes without an exception
        var error = true;

        try {
            // Uses a 50-second connect timeout and follows redirects within the same protocol.
            var url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setConnectTimeout(50000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            conn.connect();

            var responseCode = conn.getResponseCode();
            var contentType = conn.getContentType();
            // Any status whose decimal text starts with "20" counts as success, e.g. 200 or 206. A
            // 404, for example, stores and broadcasts the code and the content type as the failure
            // message.
            if(!StringUtils.startsWith(String.valueOf(responseCode), "20")) {
                msg = "HTTP CODE : " + responseCode + " Content Type : " + contentType;
                update(DownloadServices.DOWNLOAD_FAILED);
                downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_FAILED, msg);
            } else {

                var inputStream = conn.getInputStream();

                if(inputStream == null) {
                    msg = "inputStream null";
                    update(DownloadServices.DOWNLOAD_FAILED);
                    downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_FAILED, msg);
                } else {

                    // The length is -1 when the server sends no length (or, before API 24, past
                    // 2 GB); the size read from the database is kept then.
                    var contentLength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? conn.getContentLengthLong() : conn.getContentLength();
                    if(contentLength > 0) size = contentLength;
                    // Stored even when unchanged, so the record holds the size that the
                    // percentages are based on.
                    downloadDB.updateSize(dlid, size);
                    update(DownloadServices.DOWNLOAD_RUNNING);
                    downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_RUNNING);

                    byte[] buffer = new byte[8192];
                    if(isUri) {
                        // Cleared before the write starts; an exception in the catch block sets
                        // it again, so only a copy that reaches the end of the stream without
                        // throwing reports DOWNLOAD_FINISH.
                        error = false;
                        // The child-documents URI of the tree's root is the parent under which
                        // createDocument adds a new file named filename.
                        var docTree = Uri.parse(savePath);
                        var docUri = DocumentsContract.buildChildDocumentsUriUsingTree(docTree, DocumentsContract.getTreeDocumentId(docTree));
                        var contentResolver = context.getContentResolver();
                        var createFile = DocumentsContract.createDocument(contentResolver, docUri, "application/octet-stream", this.filename);
                        outputStream = contentResolver.openOutputStream(createFile);
                        int bytesRead;

                        // The loop ends when read returns -1 at end of stream, or at the next
                        // buffer once stop() has set the flag.
                        while(!interrupted && (bytesRead = inputStream.read(buffer)) > 0) {
                            downloaded += bytesRead;
                            outputStream.write(buffer, 0, bytesRead);
                            // Rounds to the nearest whole percent. With size 1,000,000, 4,995
                            // bytes give 0.4995 + 0.5 = 0.9995, which truncates to 0, while 5,000
                            // bytes give exactly 1.
                            int currentPercent = (int) ((downloaded * 100.0 / size) + 0.5);
                            if(this.percent != currentPercent) {
                                this.percent = currentPercent;
                                update(DownloadServices.DOWNLOAD_RUNNING);
                            }
                        }
                    } else {
                        error = false;
                        // Plain-path branch: savePath is a directory, and the file is
                        // savePath/filename.
                        var file = new File(savePath + "/" + filename);
                        // Mode "rwd" makes each write of file content reach the storage device
                        // before write returns.
                        randomAccessFile = new RandomAccessFile(file, "rwd");
                        int bytesRead;

                        while(!interrupted && (bytesRead = inputStream.read(buffer)) > 0) {
                            downloaded += bytesRead;
                            randomAccessFile.write(buffer, 0, bytesRead);
                            int currentPercent = (int) ((downloaded * 100.0 / size) + 0.5);
                            if(this.percent != currentPercent) {
                                this.percent = currentPercent;
                                update(DownloadServices.DOWNLOAD_RUNNING);
                            }
                        }
                    }
                }
            }
        } catch(IOException | RuntimeException ioE) {
            // A runtime exception too (no document created, a provider failing), so that no
            // failed copy is reported as finished.
            error = true;
            // getMessage may be null, in which case that null goes into the broadcast and the
            // database.
            msg = ioE.getMessage();
            update(DownloadServices.DOWNLOAD_FAILED);
            downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_FAILED, ioE.getMessage());
        }finally {
            // Closes whichever destination was opened; the other one is still null because its
            // branch never ran.
            try {
                if(randomAccessFile != null) {
                    randomAccessFile.close();
                }
                if(outputStream != null) {
                    outputStream.close();
                }
                if(conn != null) {
                    conn.disconnect();
                }
            } catch(IOException ioE) {
                ioE.printStackTrace();
            }
            // A stop takes precedence over both success and failure. The stop state is stored and
            // broadcast, then the record is removed, so a stopped download leaves no database
            // entry.
            if(interrupted) {
                downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_STOP);
                update(DownloadServices.DOWNLOAD_STOP);
                if(downloadDB.exists(dlid)) {
                    downloadDB.delete(dlid);
                }
            } else {
                // Failures were already reported where they happened, so only success is handled
                // here.
                if(!error) {
                    update(DownloadServices.DOWNLOAD_FINISH);
                    downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_FINISH);
                    refreshMedia();
                    setNotification();
                }
            }
        }
    }

    /**
     * Does nothing while thread is null; a second call throws IllegalThreadStateException from
     * Thread.start.
     */
    public void start() {
        if(thread != null) {
            thread.start();
        }
    }

    public void stop() {
        // The copy loops stop at the next buffer once the flag is set; run's finally block then
        // reports the stop.
        thread.interrupt();
        interrupted = true;
    }

    /**
     * Every broadcast carries a full snapshot (id, state, message, size, bytes so far and
     * percent), so a receiver needs no earlier message to show progress.
     */
    private void update(String state) {
        var intentUpdate = new Intent(DownloadServices.DOWNLOAD_UPDATE);
        intentUpdate.putExtra("dlid", dlid);
        intentUpdate.putExtra("state", state);
        intentUpdate.putExtra("msg", msg);
        intentUpdate.putExtra("size", size);
        intentUpdate.putExtra("downloaded", downloaded);
        intentUpdate.putExtra("percent", percent);
        context.sendBroadcast(intentUpdate);
    }

    /**
     * Asks the media scanner to index the finished file twice: once by broadcast and once by a
     * direct scan whose completion callback does nothing.
     */
    private void refreshMedia() {
        if(isUri) {
            // For a document tree, the file's path comes from fileUtils.getRealPath and is parsed
            // as a URI for both requests.
            String realPath = fileUtils.getRealPath(savePath, filename);
            var realUri = Uri.parse(realPath);
            var intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(realUri);
            context.sendBroadcast(intent);
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{realUri.toString()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                        }
                    }
            );
        } else {
            // Built from the same directory and name that the file branch wrote to.
            var contentUri = Uri.parse("file://" + savePath + "/" + filename);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                var intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(contentUri);
                context.sendBroadcast(intent);
                MediaScannerConnection.scanFile(
                        context,
                        new String[]{contentUri.toString()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String s, Uri uri) {
                            }
                        }
                );
            } else {
                // Before KitKat, a media-mounted broadcast for the file URI is sent instead of a
                // scan request.
                var intent = new Intent(
                        Intent.ACTION_MEDIA_MOUNTED,
                        contentUri
                );
                context.sendBroadcast(intent);
            }
        }
    }

    private void setNotification() {
        // The millisecond clock cast to int serves as notification id and request code, so each
        // finished download gets a separate notification, all on one channel.
        final int NOTIFICATION_ID = (int) System.currentTimeMillis();
        final String CHANNEL_ID = "download";
        var notifyIntent = new Intent(context, SplashScreen.class);
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The app's launch activity component replaces the one set from SplashScreen, so a tap
        // opens whatever activity the launcher would open.
        notifyIntent.setComponent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
        var pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notifyIntent, 0);
        var notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 on a notification shows only on a channel that exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.download_list_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Auto-cancel removes the notification once tapped. The title is the file name, the text
        // is the fixed MIME type, and the info is the formatted size followed by "Finish".
        var notif = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setShowWhen(false)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(logoBitmap)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(filename)
                .setContentText(mimeType)
                .setContentInfo(smartUtils.fileSize(size) + " Finish")
                .setContentIntent(pendingIntent);

        var downloadFinish = notif.build();
        notificationManager.notify(NOTIFICATION_ID, downloadFinish);
    }
}
