/*
 * Looks up a download record by id and, once that download has finished, hands its video file to
 * another app. uploadFacebook sends it through the Facebook share dialog, and shareVideo sends it
 * through the system chooser. Both methods follow the same path: confirm the id exists, read
 * filename, state, savePath and isUri from the database map, stop unless state equals the finish
 * constant, then turn the stored location into a Uri. The database, helpers, resources and
 * callback manager are created or stored once in the constructor and shared by both methods.
 */
package com.meldeto.dl.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.meldeto.dl.R;
import com.meldeto.dl.database.DownloadDB;
import com.meldeto.dl.services.DownloadServices;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ShareUtils {
    private final Activity activity;
    private final Context context;
    private final CallbackManager callbackManager;
    private final DownloadDB downloadDB;
    private final SmartUtils smartUtils;
    private final Resources resources;
    private final FileUtils fileUtils;
    /**
     * The context is cast to Activity, so a caller passing any other kind of Context gets a
     * ClassCastException here.
     */
    public ShareUtils(Context context,CallbackManager callbackManager) {
        this.context = context;
        this.activity = (Activity) context;
        this.callbackManager = callbackManager;
        this.downloadDB = new DownloadDB(this.context);
        this.smartUtils = new SmartUtils(this.context);
        this.resources = context.getResources();
        this.fileUtils = new FileUtils(this.context);
    }

    /**
     * Requires the Facebook app to be installed; if it is missing, the install dialog is shown and
     * nothing is shared.
     */
    public void uploadFacebook(String dlid ) {

        if( !smartUtils.hasInstalled("com.facebook.katana") ){
            smartUtils.dialogInstall("com.facebook.katana","Facebook");
            return;
        }

        if( downloadDB.exists(dlid) == false ){
            showInfo(resources.getString(R.string.share_dl_id_not_found,dlid ));
            return;
        }

        HashMap<String, String> datadb = downloadDB.data(dlid);

        String dataname = datadb.get("filename");
        String datastate = datadb.get("state");
        String datasavePath = datadb.get("savePath");
        // Only the exact string "1" selects the isUri branch, and a record without an isUri key
        // throws a NullPointerException here.
        boolean dataisUri = datadb.get("isUri").equals("1");

        if( StringUtils.equals(datastate,  DownloadServices.DOWNLOAD_FINISH) == false ){
            showInfo(resources.getString(R.string.share_dl_in_progress));
            return;
        }

        Uri fileUri = null;
        if( dataisUri ){
            String realPath = fileUtils.getRealPath(datasavePath,dataname);
            if( realPath != null ) {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                    fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(realPath));
                } else {
                    fileUri = Uri.fromFile(new File(realPath));
                }
            }
        } else {
            fileUri = Uri.parse("file://"+datasavePath+"/"+dataname);
        }

        if( fileUri == null ){
            showInfo(resources.getString(R.string.share_uri_null,dataname,datasavePath));
            return;
        }

        ShareVideo shareVideo = new ShareVideo.Builder()
                .setLocalUrl(fileUri)
                .build();

        ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(shareVideo)
                .build();

        ShareDialog shareDialog = new ShareDialog(activity);

        // Results come back only if the host activity forwards its activity results to this
        // callbackManager; only errors are reported, with the file name and path.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                showInfo("facebook SDK "+error.toString()+"\n filename "+dataname+"\npath "+datasavePath );
            }
        });
        // When this check fails, the method returns without showing the dialog or any message.
        if( ShareDialog.canShow(ShareLinkContent.class) ) {
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }

    /**
     * Uses the same lookup as uploadFacebook, but an unfinished download returns silently with no
     * toast.
     */
    public void shareVideo(String dlid ) {
        if( downloadDB.exists(dlid) == false ){
            showInfo(resources.getString(R.string.share_dl_id_not_found,dlid ));
            return;
        }

        HashMap<String, String> datadb = downloadDB.data(dlid);

        String dataname = datadb.get("filename");
        String datastate = datadb.get("state");
        String datasavePath = datadb.get("savePath");
        boolean dataisUri = datadb.get("isUri").equals("1");

        if( StringUtils.equals(datastate,  DownloadServices.DOWNLOAD_FINISH) == false ){
            return;
        }
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("video/*");
        if( dataisUri ){
            // These flags let the receiving app read the content Uri.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            String realPath = fileUtils.getRealPath(datasavePath, dataname);
            if( realPath == null ){
                showInfo(resources.getString(R.string.share_uri_null,dataname,datasavePath));
                return;
            }
            Uri shareUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(realPath));
            } else {
                shareUri = Uri.fromFile(new File(realPath));
            }
            fileUtils.grantedPermission(i,shareUri );
            i.putExtra(Intent.EXTRA_STREAM, shareUri);
        } else {
            Uri uri;

            // Even for plain paths, API 24 and above goes through FileProvider, which throws
            // IllegalArgumentException if the path lies outside the provider's configured roots.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String contentUri = datasavePath+"/"+dataname;
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider",new File(contentUri) );
            } else {
                uri = Uri.parse("file://"+datasavePath+"/"+dataname);
            }
            fileUtils.grantedPermission(i,uri );

            i.putExtra(Intent.EXTRA_STREAM,uri);
        }
        // The chooser is titled with the app name, and any failure to start it becomes a long
        // toast naming the file and "video/mp4".
        try {
            context.startActivity(Intent.createChooser(i, resources.getString(R.string.app_name)));
        } catch (Exception e) {
            Toast.makeText(context, resources.getString(R.string.file_open_file_error,dataname,"video/mp4"), Toast.LENGTH_LONG).show();
        }
    }

    private void showInfo(String msg){
        Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
    }
}
