/*
 * Checks download records in DownloadDB against the files on storage, for either a plain folder
 * path or a document-tree URI, chosen by each record's isUri flag. exists and hasFinish read the
 * stored state, and validator clears the way for a new download by removing an old target file.
 * path builds a string that opens a finished file. Several methods delete records or reset the
 * save path in Preference as a side effect, and failures are shown to the user as long toasts.
 */
package com.meldeto.dl.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.meldeto.dl.R;
import com.meldeto.dl.database.DownloadDB;
import com.meldeto.dl.services.DownloadServices;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadUtils {
    private final Context context;
    private final DownloadDB downloadDB;
    private final FileUtils fileUtils;
    private final Preference preference;

    public DownloadUtils(Context context) {
        this.context = context;
        downloadDB = new DownloadDB(context);
        preference = new Preference(context);
        fileUtils = new FileUtils(context);
    }

    /**
     * Returns true when a record exists in any state other than failed or stopped. Failed, stopped
     * and empty-state records are deleted and give false; for example, a record in DOWNLOAD_STOP
     * is deleted and the result is false.
     */
    public boolean exists(String dlid) {
        boolean delete = true;
        if (downloadDB.exists(dlid)) {
            String state = downloadDB.state(dlid);
            if (state != null && !state.isEmpty()) {
                if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FAILED) || StringUtils.equals(state, DownloadServices.DOWNLOAD_STOP))
                    downloadDB.delete(dlid);
                else
                    if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) delete = false;
                    else delete = false;
            } else downloadDB.delete(dlid);
        }
        return !delete;
    }

    public boolean hasFinish(String dlid) {
        if (downloadDB.exists(dlid)) {
            String state = downloadDB.state(dlid);
            if (state != null && !state.isEmpty()) {
                if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) return true;
            }
        }
        return false;
    }

    /**
     * True means the target can be written: no file of that name is in the folder, or that file
     * was deleted. False comes when the record is missing, when the folder is gone (the record is
     * then deleted and the save path reset to the default), or when an existing file could not be
     * deleted.
     */
    public boolean validator(String dlid) {
        boolean delete = true;

        if (!downloadDB.exists(dlid)) {
            showInfo(context.getResources().getString(R.string.dl_dlid_not_found, dlid));
            delete = false;
        } else {
            HashMap<String, String> data = downloadDB.data(dlid);

            String fileName = data.get("filename");
            String savePath = data.get("savePath");
            // A stored "1" marks savePath as a document-tree URI string; any other value marks it
            // as a plain file path.
            boolean isUri = data.get("isUri").equals("1");

            if (isUri) {
                DocumentFile documentFile = fileUtils.getDocumentFile(savePath);
                if (documentFile == null || !documentFile.isDirectory()) {
                    downloadDB.delete(dlid);
                    preference.resetSavePath();
                    showInfo(context.getResources().getString(R.string.dl_folder_not_found, savePath));
                    delete = false;
                } else {
                    if (!fileUtils.exists(documentFile, fileName)) delete = true;
                    else {
                        if (fileUtils.delete(documentFile, fileName))
                            delete = true;
                        else {
                            showInfo(context.getResources().getString(R.string.dl_file_exists_del_failed, fileName, savePath));
                            delete = false;
                        }
                    }
                }
            } else {
                File folder = new File(savePath);
                if (!folder.exists() || !folder.isDirectory()) {
                    downloadDB.delete(dlid);
                    preference.resetSavePath();
                    showInfo(context.getResources().getString(R.string.dl_folder_not_found, savePath));
                    delete = false;
                } else {
                    File file = fileUtils.file(savePath, fileName);
                    if (!file.exists()) delete = true;
                    else {
                        if (file.delete()) delete = true;
                        else {
                            showInfo(context.getResources().getString(R.string.dl_file_exists_del_failed, fileName, savePath));
                            delete = false;
                        }
                    }
                }
            }
        }
        return delete;
    }

    /**
     * Returns null unless the record exists and is finished. The plain-path result is built
     * without checking that the file is on disk, while the URI result needs the file present with
     * exactly the stored size. Example: a stored size of 1000 with 998 bytes on storage gives
     * null.
     */
    public String path(String dlid) {
        if (downloadDB.exists(dlid)) {
            HashMap<String, String> datadb = downloadDB.data(dlid);
            String dataname = datadb.get("filename");
            // A size that is not a decimal number throws NumberFormatException here.
            long datasize = Long.parseLong(datadb.get("size"));
            String datastate = datadb.get("state");
            String datasavePath = datadb.get("savePath");
            boolean dataisUri = datadb.get("isUri").equals("1");

            if (StringUtils.equals(datastate, DownloadServices.DOWNLOAD_FINISH)) {
                if (!dataisUri) return "file://" + datasavePath + "/" + dataname;
                else {
                    DocumentFile documentFile = fileUtils.getDocumentFile(datasavePath);
                    if (fileUtils.exists(documentFile, dataname) && fileUtils.size(documentFile, dataname) == datasize) {
                        Uri uri = fileUtils.getRealUri(documentFile, dataname);
                        return uri.toString();
                    }
                }
            }
        }
        return null;
    }

    private void showInfo(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
