package com.meldeto.dl.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.List;

/**
 * File helpers for the two kinds of save folder: a plain path, and a tree URI granted by the
 * system folder picker (read through DocumentFile).
 */
public class FileUtils {
    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    /**
     * True for an existing folder that this app may write into.
     */
    public boolean writable(String path) {
        // A null or empty path is never writable.
        if (path == null || path.isEmpty()) return false;
        File folder = new File(path);
        // A path naming a plain file, or a folder without write access, is false as well.
        return folder.isDirectory() && folder.canWrite();
    }

    public File file(String folder, String name) {
        return new File(folder, name);
    }

    public boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * The folder of a granted tree URI, or null when the text is no tree URI (or below API 21,
     * where trees do not exist).
     */
    public DocumentFile getDocumentFile(String treeUri) {
        if (treeUri == null || treeUri.isEmpty()) return null;
        try {
            // fromTreeUri throws IllegalArgumentException for text that is no tree URI. That case
            // ends as null, like an empty value.
            return DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean exists(DocumentFile documentFile, String name) {
        return documentFile != null && documentFile.findFile(name) != null;
    }

    public boolean delete(DocumentFile documentFile, String name) {
        if (documentFile == null) return false;
        // findFile lists the folder and compares names, so each call is a query of the provider.
        // When names repeat, the first match wins.
        DocumentFile file = documentFile.findFile(name);
        return file != null && file.delete();
    }

    /**
     * The length in bytes, or 0 when the folder holds no such file.
     */
    public Long size(DocumentFile documentFile, String name) {
        if (documentFile == null) return 0L;
        DocumentFile file = documentFile.findFile(name);
        if (file == null) return 0L;
        // length() is also 0 when the provider cannot tell the size, so that reads the same as a
        // missing file.
        return file.length();
    }

    /**
     * The content URI of the named file in the folder, or null when there is none.
     */
    public Uri getRealUri(DocumentFile documentFile, String name) {
        if (documentFile == null) return null;
        DocumentFile file = documentFile.findFile(name);
        if (file == null) return null;
        return file.getUri();
    }

    /**
     * The file-system path of a file in an external-storage tree. The tree's document id names
     * the volume and the folder: "primary:Movies/Clips" gives the device's shared storage plus
     * "/Movies/Clips/" + name, and "1A2B-3C4D:Clips" (a card) gives
     * "/storage/1A2B-3C4D/Clips/" + name. Returns null when the URI is no tree.
     */
    public String getRealPath(String treeUri, String name) {
        String docId;
        try {
            // getTreeDocumentId throws IllegalArgumentException for a URI that is no tree, and a
            // null treeUri makes Uri.parse throw NullPointerException. Both end as null.
            docId = DocumentsContract.getTreeDocumentId(Uri.parse(treeUri));
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
        if (docId == null) return null;

        String volume = docId;
        String folder = "";
        // Only the first colon splits. Without a colon the whole id is the volume, so "primary"
        // alone gives the storage root + "/" + name.
        int colon = docId.indexOf(':');
        if (colon >= 0) {
            volume = docId.substring(0, colon);
            folder = docId.substring(colon + 1);
        }

        String root;
        // The primary volume's path differs between devices, so Environment is asked for it. Any
        // other volume is taken as mounted under /storage by its id.
        if ("primary".equalsIgnoreCase(volume)) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            root = "/storage/" + volume;
        }

        if (folder.isEmpty()) {
            return root + "/" + name;
        }
        return root + "/" + folder + "/" + name;
    }

    /**
     * Lets every app that can take the intent read the URI, so the one the user picks in the
     * chooser can open it.
     */
    public void grantedPermission(Intent intent, Uri uri) {
        // MATCH_DEFAULT_ONLY lists just the activities that an implicit start of this intent can
        // reach. The grants are not taken back here.
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
