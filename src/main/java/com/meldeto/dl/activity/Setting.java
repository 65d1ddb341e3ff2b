/*
 * Lets the user choose the folder where files are saved and stores the choice through Preference.
 * On Lollipop and later the change button opens the system document-tree picker; on older
 * releases, or if launching that picker throws, it falls back to a directory chooser library.
 * onActivityResult tells the two results apart by request code, saving either a checked
 * file-system path or a persisted tree URI string, and shows it in the saveFolder text. Offline,
 * the settings scroll view is hidden and only the connection view appears; back navigation first
 * offers an interstitial ad.
 */
package com.meldeto.dl.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.dl.R;
import com.meldeto.dl.dialog.SettingSaf;
import com.meldeto.dl.network.NetUtils;
import com.meldeto.dl.utils.FileUtils;
import com.meldeto.dl.utils.Preference;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class Setting extends ActivityHeader {
    private TextView savefolder;
    private Preference preference;
    private FileUtils fileUtils;
    /**
     * Request code for the document-tree picker; onActivityResult handles any result that does not
     * carry REQUEST_DIRECTORY as this one.
     */
    private static final int READ_REQUEST_CODE = 42;
    private Resources res;
    /**
     * Request code for DirectoryChooserActivity, checked first in onActivityResult.
     */
    private static final int REQUEST_DIRECTORY = 0;
    private Setting context;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        context = this;
        res = getResources();
        preference = new Preference(this);
        fileUtils = new FileUtils(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.setting_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        NetUtils netUtils = new NetUtils(this);
        NestedScrollView nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
        View connection = findViewById(R.id.connection);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        Button buttonChange = (Button) findViewById(R.id.buttonChange);
        Button buttonHelp = (Button) findViewById(R.id.buttonHelp);
        savefolder = (TextView) findViewById(R.id.saveFolder);

        TextView kitkatWarning = (TextView) findViewById(R.id.kitkatWarning);

        // Offline, no listeners are attached and the stored path is not shown, so the screen
        // offers nothing to change.
        if(!netUtils.isOnline()){
            connection.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            String savePath = preference.getSavePath();
            savefolder.setText(savePath);

            // The warning shows on API 19 exactly, not on any newer release.
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
                kitkatWarning.setVisibility(View.VISIBLE);
            }

            buttonChange.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // Any exception from starting the tree picker, for instance an
                    // ActivityNotFoundException when no app handles the intent, drops to the
                    // directory chooser instead.
                    try {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, READ_REQUEST_CODE);
                        } else {
                            generalFolder();
                        }
                    } catch (Exception e){
                        generalFolder();
                    }
                }
            });

            buttonHelp.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    SettingSaf settingSaf = new SettingSaf(context);
                    settingSaf.show();
                }
            });
        }
    }

    private void generalFolder(){
        final Intent intent = new Intent(this, DirectoryChooserActivity.class);

        // The chooser offers a new-folder option with an editable default name and accepts
        // read-only directories; writability is checked afterwards in onActivityResult rather than
        // here.
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName("Smule Download")
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true)
                .build();

        intent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
        startActivityForResult(intent, REQUEST_DIRECTORY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData){
        super.onActivityResult(requestCode, resultCode, resultData);

        if(requestCode == REQUEST_DIRECTORY){
            // Cancelling the chooser yields another result code, which leaves the saved path
            // unchanged.
            if(resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED){
                String path = resultData.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                // A path that fails the write check is not stored; the toast names it instead.
                if(fileUtils.writable(path)){
                    savefolder.setText(path);
                    // The second argument is false for a plain file-system path; the tree-URI
                    // branch below passes true.
                    preference.updateSavePath(path, false);
                } else {
                    Toast.makeText(context, res.getString(R.string.setting_writable_failed, path), Toast.LENGTH_LONG).show();
                }
            }
        } else if(resultCode == RESULT_OK){
            Uri treeUri = resultData.getData();
            int takeFlags = resultData.getFlags();
            // Keeps only the read and write grant bits from the result flags, since
            // takePersistableUriPermission accepts just those; flags carrying read, write and
            // other bits reduce to read|write.
            takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                // Persisting the grant keeps access to the tree after the app restarts, so the
                // stored URI string stays usable later.
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            }

            String uriString = treeUri.toString();
            savefolder.setText(uriString);
            preference.updateSavePath(uriString, true);
        }
    }

    @Override
    public void onBackPressed(){
        // Leaves only when no interstitial is shown; the toolbar home button below follows the
        // same rule.
        if(!adSakti.showInterstitial()){
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean feedback;
        switch (item.getItemId()){
            case android.R.id.home: //back button
                if(!adSakti.showInterstitial()){
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                feedback = true;
                break;
            default:
                feedback = super.onOptionsItemSelected(item);
                break;
        }
        return feedback;
    }
}
