/*
 * Shows the details of one video, picked by the "videoID" intent extra, and offers play, download,
 * upload and share actions for its MP4 streams. After the online check in onCreate, the requests
 * run as a chain. getFileInfo fetches the info and fills the info table, then getVideoStream asks
 * the player metadata endpoint for quality lists and falls back to getStreamMobile, which scrapes
 * a JSON config from the embed page. Either stream path feeds addStream, which appends to the
 * shared videoData array and the download table, and a successful one calls createFab, which
 * starts getRelate and builds the action menu. The thumbnail loads alongside through setUpThumb
 * and setThumb, which expand the header and tint the system bars from the image.
 */
package com.meldeto.dl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.meldeto.dl.R;
import com.meldeto.dl.adapter.AdapterVideoRelate;
import com.meldeto.dl.database.FavoriteDB;
import com.meldeto.dl.dialog.MenuVideo;
import com.meldeto.dl.network.NetInterceptor;
import com.meldeto.dl.network.NetInterface;
import com.meldeto.dl.network.NetUtils;
import com.meldeto.dl.utils.JUtils;
import com.meldeto.dl.utils.Preference;
import com.meldeto.dl.utils.ShareUtils;
import com.meldeto.dl.utils.SmartUtils;
import com.meldeto.dl.utils.TabRow;
import com.meldeto.dl.utils.Vector;
import com.facebook.CallbackManager;
import com.github.clans.fab.FloatingActionMenu;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ViewVideo extends ActivityHeader {
    private Context context;
    private Activity activity;
    private NetUtils netUtils;
    private TextView errorInfo;
    private RelativeLayout layoutError;
    private ImageView imageThumb;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private AppBarLayout appbarLayout;
    private CoordinatorLayout coordinatorLayout;
    private DisplayMetrics metrics;
    private NestedScrollView nestedScroll;
    private CircularProgressBar progressBar;
    private Resources resources;
    private TabRow tabRow;
    private TableLayout tableLayout, tableLayoutdl;
    private CardView cardViewOwner, cardViewRelate;
    private LinearLayout adtop, layoutOwner;
    private ImageView owner_img;
    private TextView owner_name, videoWarning;
    /**
     * title and thumb_url start as empty strings, so the favorite record, the file names and
     * MenuVideo get "" rather than null when the info lacks them. filename is reset in onCreate
     * and later holds the sanitized title.
     */
    private String videoID, title = "", filename, thumb_url = "";
    private Button viewCapture;
    private RecyclerView recyclerView;
    private String token;
    private Preference preference;
    private JUtils jUtils;
    private FavoriteDB favoriteDB;
    private FloatingActionButton addFavorite;
    private DateTimeFormatter formatter;
    private DateTimeZone timeZone;
    private CallbackManager callbackManager;
    /**
     * Duration in seconds from the info reply. It stays 0 when the reply has no duration, and that
     * 0 is what a favorite then stores.
     */
    private long duration = 0;
    private FloatingActionMenu optionMenu;
    /**
     * Gets one object per MP4 stream (url, title, resolution, filename, dlid) from addStream. The
     * same array is handed to every MenuVideo that the action buttons open.
     */
    private JSONArray videoData;
    private ShareUtils shareUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_video);

        context = this;
        activity = this;
        filename = "";
        // This one CallbackManager is both given to ShareUtils and fed activity results in
        // onActivityResult, so it is created before shareUtils is built.
        callbackManager = CallbackManager.Factory.create();
        resources = getResources();


        // set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(resources.getString(R.string.view_video_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The screen metrics are kept for setThumb, which pre-scrolls the header of a tall image
        // by half the screen height.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        netUtils = new NetUtils(this);
        preference = new Preference(this);
        jUtils = new JUtils();
        // The token is read once and sent as an OAuth2 Authorization header by getFileInfo and
        // getRelate.
        token = preference.token();
        favoriteDB = new FavoriteDB(this);
        shareUtils = new ShareUtils(this, callbackManager);

        SmartUtils smartUtils = new SmartUtils(this);
        timeZone = smartUtils.timeZone();
        formatter = smartUtils.formatter(timeZone);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appbarLayout = (AppBarLayout) findViewById(R.id.appbarLayout);
        // The header starts collapsed without animation and with its title off. setThumb expands
        // it and turns the title on only after a thumbnail bitmap has loaded, so a video without a
        // thumbnail keeps a plain toolbar.
        appbarLayout.setExpanded(false, false);

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbarLayout.setTitleEnabled(false);

        View connection = findViewById(R.id.connection);
        imageThumb = (ImageView) findViewById(R.id.imageThumb);
        layoutError = (RelativeLayout) findViewById(R.id.layoutError);
        errorInfo = (TextView) findViewById(R.id.errorInfo);
        nestedScroll = (NestedScrollView) findViewById(R.id.nestedScroll);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        progressBar = (CircularProgressBar) findViewById(R.id.progressBar);
        cardViewOwner = (CardView) findViewById(R.id.cardViewOwner);
        owner_img = (ImageView) findViewById(R.id.owner_img);
        owner_name = (TextView) findViewById(R.id.owner_name);
        adtop = (LinearLayout) findViewById(R.id.adtop);
        tableLayout = (TableLayout) findViewById(R.id.tableLayout);
        tableLayoutdl = (TableLayout) findViewById(R.id.tableLayoutdl);
        cardViewRelate = (CardView) findViewById(R.id.cardViewRelate);
        layoutOwner = (LinearLayout) findViewById(R.id.layoutOwner);
        viewCapture = (Button) findViewById(R.id.viewCapture);
        addFavorite = (FloatingActionButton) findViewById(R.id.addFavorite);
        videoWarning = (TextView) findViewById(R.id.videoWarning);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // A horizontal strip for related videos; getRelate fills it with an adapter.
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linear);

        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.cardViewInfo);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        optionMenu = (FloatingActionMenu) findViewById(R.id.optionMenu);
        optionMenu.setAnimated(false);
        optionMenu.setClosedOnTouchOutside(true);
        Vector vector = new Vector();
        Drawable menuIcon = vector.getDrawable(this, resources, R.drawable.option_menu);
        optionMenu.getMenuIconView().setImageDrawable(menuIcon);

        // tabRow builds the label/value rows that are added to both tables, inflating them against
        // the cardViewInfo group.
        tabRow = new TabRow(inflater, viewGroup);
        videoData = new JSONArray();
        // When offline, only the connection notice shows and no request or ad load starts, so
        // videoID stays null.
        if (!netUtils.isOnline()) {
            connection.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {

            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            // The whole request chain depends on this extra, which is put into every URL as it
            // stands.
            videoID = getIntent().getStringExtra("videoID");
            getFileInfo();
        }

    }

    /**
     * Shows the spinner and requests the video info. On success it fills the info table, the owner
     * card, the favorite button and the thumbnail, then chains getVideoStream.
     */
    private void getFileInfo() {
        progressBar.setVisibility(View.VISIBLE);
        String dmapi = netUtils.dmApi();
        // Only the keys listed in fields are read below, including the dotted owner keys.
        String apiUrl = dmapi + "/video/" + videoID + "?fields=id,title,created_time,duration,owner,owner.screenname,owner.avatar_240_url,views_total,thumbnail_240_url,thumbnail_360_url,thumbnail_480_url,height,width&family_filter=false";
        TreeMap<String, String> params = netUtils.params();
        // The map, with the OAuth2 Authorization entry added, is passed to the NetInterceptor
        // installed on this client.
        params.put("Authorization", "OAuth2 " + token);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit(netUtils.dmApi(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        // dmget is given the full URL even though the Retrofit instance is built with the API
        // base.
        Call<String> call = netInterface.dmget(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // Each request shows the spinner at its start and hides it in both of its
                // callbacks, so one spinner covers the chained calls in turn.
                progressBar.setVisibility(View.GONE);
                // error stays true unless the body parses and contains an id. A null body, a reply
                // without id, or a body that fails to parse all end in setError, and then no
                // stream lookup starts.
                boolean error = true;
                try {
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "id")) {
                            error = false;
                            nestedScroll.setVisibility(View.VISIBLE);
                            if (jUtils.has(json, "title")) {
                                title = json.getString("title");
                                tableLayout.addView(tabRow.add(resources.getString(R.string.view_video_titlevideo), title));
                                // The title becomes a file name: each of | ? * < " : > + [ ] / '
                                // becomes an underscore, so "a/b: c" yields "a_b_ c", and the
                                // result is then cut to its first 90 characters.
                                filename = title.replaceAll("[|?*<\":>+\\[\\]/']", "_");
                                if (filename.length() > 90) {
                                    filename = filename.substring(0, 90);
                                }
                            }

                            // The ID row always follows the title row, so the table reads title,
                            // ID, date, duration, views, resolution, with missing keys skipped.
                            tableLayout.addView(tabRow.add(resources.getString(R.string.view_video_id), videoID));

                            // The thumbnail keys are checked as 480, then 240, then 360, and each
                            // one overwrites the last. So 360 is used when present, else 240, else
                            // 480.
                            if (jUtils.has(json, "thumbnail_480_url")) {
                                thumb_url = json.getString("thumbnail_480_url");
                            }

                            if (jUtils.has(json, "thumbnail_240_url")) {
                                thumb_url = json.getString("thumbnail_240_url");
                            }

                            if (jUtils.has(json, "thumbnail_360_url")) {
                                thumb_url = json.getString("thumbnail_360_url");
                            }

                            // An empty thumb_url skips the image load and leaves the header
                            // collapsed.
                            if (!thumb_url.isEmpty()) {
                                setUpThumb();
                            }

                            // The owner card needs all three keys. They are read as literal dotted
                            // keys of the top-level object, not as nested objects.
                            if ((jUtils.has(json, "owner")) && (jUtils.has(json, "owner.screenname")) && (jUtils.has(json, "owner.avatar_240_url"))) {
                                String owner = json.getString("owner");
                                String screenname = json.getString("owner.screenname");
                                String avatar = json.getString("owner.avatar_240_url");
                                cardViewOwner.setVisibility(View.VISIBLE);
                                // Glide.with throws IllegalArgumentException for an activity that
                                // is already destroyed, and this callback can arrive late. The
                                // catch lets the rest of the info parsing go on.
                                try {
                                    RequestOptions requestOptions = new RequestOptions()
                                            .circleCrop()
                                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                                    Glide.with(context).load(avatar)
                                            .thumbnail(0.5f)
                                            .apply(requestOptions)
                                            .into(owner_img);
                                    // The listener captures owner and screenname and opens
                                    // VideoList for that user only when showInterstitial returns
                                    // false. When it returns true, nothing else happens on that
                                    // tap.
                                    layoutOwner.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (!adSakti.showInterstitial()) {
                                                Intent intent = new Intent(context, VideoList.class);
                                                intent.putExtra("userid", owner);
                                                intent.putExtra("username", screenname);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                            }
                                        }
                                    });
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                                owner_name.setText(screenname);
                                // The adtop banner is requested only when the owner card is shown.
                                adSakti.fbBanner50(adtop);
                            }

                            if (jUtils.has(json, "created_time")) {
                                Long created_time = json.getLong("created_time");
                                // created_time is in seconds and DateTime takes milliseconds, so
                                // 90 becomes 90000. It is printed with the time zone and formatter
                                // that SmartUtils gave in onCreate.
                                DateTime datetime = new DateTime(created_time * 1000, timeZone);
                                tableLayout.addView(tabRow.add(resources.getString(R.string.view_video_date), formatter.print(datetime)));
                            }

                            if (jUtils.has(json, "duration")) {
                                duration = json.getLong("duration");
                                // formatElapsedTime renders seconds as MM:SS or H:MM:SS, for
                                // example 125 as 02:05 and 3725 as 1:02:05.
                                tableLayout.addView(tabRow.add(resources.getString(R.string.view_video_duration), DateUtils.formatElapsedTime(duration)));
                            }

                            if (jUtils.has(json, "views_total")) {
                                tableLayout.addView(tabRow.add(resources.getString(R.string.view_video_viewer), json.getString("views_total")));
                            }

                            if (jUtils.has(json, "width") && jUtils.has(json, "height")) {
                                // Width and height are read as strings and joined, so 1280 and 720
                                // give "1280x720".
                                tableLayout.addView(tabRow.add(resources.getString(R.string.view_video_resolution), json.getString("width") + "x" + json.getString("height")));
                            }

                            // The favorite button is shown only for videos not yet stored. A
                            // favorite is saved with the duration read above (0 when the info had
                            // none) and with the thumbnail URL chosen above.
                            if (!favoriteDB.exists(videoID)) {
                                addFavorite.setVisibility(View.VISIBLE);
                                addFavorite.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!adSakti.showInterstitial()) {
                                            // When add returns false, the button stays visible so
                                            // the add can be tried again.
                                            if (favoriteDB.add(videoID, title, duration, thumb_url)) {
                                                addFavorite.setVisibility(View.GONE);
                                                showInfo(resources.getString(R.string.view_video_add_fav_success));
                                            } else {
                                                showInfo(resources.getString(R.string.view_video_add_fav_failed));
                                            }
                                        }
                                    }
                                });
                            }
                            // The stream lookup starts only after a valid info reply, so title and
                            // filename are already set when addStream builds the file names.
                            getVideoStream();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (error) {
                    setError();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                setError();
            }
        });
    }

    /**
     * Requests the player metadata for the video's quality lists. On any failure it hands over to
     * getStreamMobile, and on success it builds the action menu.
     */
    private void getVideoStream() {
        progressBar.setVisibility(View.VISIBLE);
        String dmhost = netUtils.dmHost();
        // This request carries the User-Agent from netUtils.ua() and no Authorization header,
        // unlike the info request.
        String apiUrl = dmhost + "/player/metadata/video/" + videoID;
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit(netUtils.dmApi(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.dmget(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                boolean error = true;
                try {
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "qualities")) {
                            // A reply with a qualities object counts as a success even when none
                            // of the six known keys is present. In that case no rows are added,
                            // but createFab still runs.
                            error = false;
                            JSONObject qualities = json.getJSONObject("qualities");
                            // Each quality key maps to a fixed resolution label for addStream. The
                            // keys are checked from lowest to highest, so the download rows and
                            // videoData follow that order, and any other key is ignored.
                            if (jUtils.has(qualities, "144")) {
                                addStream("144", "176x144", qualities.getJSONArray("144"));
                            }
                            if (jUtils.has(qualities, "240")) {
                                addStream("240", "320x240", qualities.getJSONArray("240"));
                            }

                            if (jUtils.has(qualities, "380")) {
                                addStream("380", "512x384", qualities.getJSONArray("380"));
                            }

                            if (jUtils.has(qualities, "480")) {
                                addStream("480", "848x480", qualities.getJSONArray("480"));
                            }

                            if (jUtils.has(qualities, "720")) {
                                addStream("720", "1280x720", qualities.getJSONArray("720"));
                            }

                            if (jUtils.has(qualities, "1080")) {
                                addStream("1080", "1920x1080", qualities.getJSONArray("1080"));
                            }

                            // When filmstrip_url is present, the capture button is shown and opens
                            // PhotoViewer with that image URL, behind the same interstitial check.
                            if (jUtils.has(json, "filmstrip_url")) {
                                viewCapture.setVisibility(View.VISIBLE);
                                final String filmstrip_url = json.getString("filmstrip_url");
                                viewCapture.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!adSakti.showInterstitial()) {
                                            Intent intent = new Intent(context, PhotoViewer.class);
                                            intent.putExtra("imageUrl", filmstrip_url);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                        }
                                    }
                                });
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (error) {
                    // A null body, unparsable JSON, a reply without qualities, or a network
                    // failure all move on to the embed-page fallback.
                    getStreamMobile();
                } else { // Stream available
                    createFab();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                getStreamMobile();
            }
        });
    }

    /**
     * The fallback fetches the embed page as HTML and pulls the stream lists out of an inline
     * script config. Failure here ends in a toast only.
     */
    private void getStreamMobile() {
        progressBar.setVisibility(View.VISIBLE);
        String apiUrl = "https://www.dailymotion.com/embed/video/" + videoID;
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit(netUtils.dmApi(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.dmget(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                boolean error = true;
                try {
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        // The lazy group stops at the first "}};", and the match consumes those
                        // braces, so two are added back below. For var config = {"m":{"q":1}}; the
                        // group is {"m":{"q":1 and becomes {"m":{"q":1}}. The dot does not match
                        // line breaks, so the config has to sit on one line of the page.
                        String regex = "var config = (.*?)\\}\\}\\;";
                        Pattern pat = Pattern.compile(regex);
                        Matcher mat = pat.matcher(body);
                        if (mat.find()) {
                            String jdata = mat.group(1);
                            if ((jdata != null) && (!jdata.isEmpty())) {
                                jdata = jdata + "}}";
                                JSONObject json = new JSONObject(jdata);
                                // Here the qualities sit under metadata, and each key is also
                                // checked for JSON null. The warning text is shown only when this
                                // fallback finds a qualities object.
                                if (json.has("metadata") && !json.isNull("metadata")) {
                                    JSONObject metadata = json.getJSONObject("metadata");
                                    if(metadata.has("qualities") && !metadata.isNull("qualities")) {
                                        error = false;
                                        videoWarning.setVisibility(View.VISIBLE);
                                        JSONObject qualities = metadata.getJSONObject("qualities");
                                        if (qualities.has("144") && !qualities.isNull("144")) {
                                            addStream("144", "176x144", qualities.getJSONArray("144"));
                                        }
                                        if (qualities.has("240") && !qualities.isNull("240")) {
                                            addStream("240", "320x240", qualities.getJSONArray("240"));
                                        }
                                        if (qualities.has("380") && !qualities.isNull("380")) {
                                            addStream("380", "512x384", qualities.getJSONArray("380"));
                                        }
                                        if (qualities.has("480") && !qualities.isNull("480")) {
                                            addStream("480", "848x480", qualities.getJSONArray("480"));
                                        }
                                        if (qualities.has("720") && !qualities.isNull("720")) {
                                            addStream("720", "1280x720", qualities.getJSONArray("720"));
                                        }
                                        if (qualities.has("1080") && !qualities.isNull("1080")) {
                                            addStream("1080", "1920x1080", qualities.getJSONArray("1080"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (PatternSyntaxException | JSONException e) {
                    e.printStackTrace();
                }
                if (error) {
                    // The info already shown stays in place, and no action menu appears.
                    showInfo(resources.getString(R.string.view_video_get_stream_failed, videoID));
                } else { // Stream available
                    createFab();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                showInfo(resources.getString(R.string.view_video_get_stream_failed, videoID));
            }
        });
    }

    /**
     * Adds one download row and one videoData entry for each item whose type is exactly video/mp4;
     * other types are skipped. For filename "My clip", ID x1 and 1280x720 the file name is "My
     * clip+x1_1280x720.mp4" and the dlid is "x1_720", built from the quality key rather than the
     * resolution.
     */
    private void addStream(String name, String resolution, JSONArray data) {
        JSONObject json;
        String type, url, fname, dlid;
        for (int i = 0; i < data.length(); i++) {
            // The try sits inside the loop, so a malformed item is skipped while the other items
            // still load.
            try {
                json = data.getJSONObject(i);
                type = json.getString("type");
                url = json.getString("url");
                if (StringUtils.equals(type, "video/mp4")) {
                    // The row label is empty and only the resolution shows, once per MP4 item, so
                    // two MP4 items of one quality give two identical rows.
                    tableLayoutdl.addView(tabRow.add("", resolution));
                    fname = filename + "+" + videoID + "_" + resolution + ".mp4";
                    dlid = videoID + "_" + name;
                    JSONObject jdata = new JSONObject();
                    jdata.put("url", url);
                    jdata.put("title", title);
                    jdata.put("resolution", resolution);
                    jdata.put("filename", fname);
                    jdata.put("dlid", dlid);
                    videoData.put(jdata);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the four action buttons once streams exist. Each opens a MenuVideo over the same
     * videoData and differs only in its last argument: 3 for play, 0 for download, 1 for upload, 2
     * for share. Every click acts only when showInterstitial returns false.
     */
    private void createFab() {

        // Related videos are requested only here, so they load only after a stream path has
        // succeeded.
        getRelate();

        // play video
        com.github.clans.fab.FloatingActionButton fabplay = new com.github.clans.fab.FloatingActionButton(this);
        Vector vector = new Vector();
        Drawable playIcon = vector.getDrawable(this, resources, R.drawable.play);
        fabplay.setImageDrawable(playIcon);
        fabplay.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        fabplay.setColorNormal(ContextCompat.getColor(this, R.color.colorPrimary));
        fabplay.setLabelText(resources.getString(R.string.view_video_play));
        fabplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adSakti.showInterstitial()) {
                    optionMenu.close(true);
                    MenuVideo menuVideo = new MenuVideo(context, adSakti, shareUtils, videoID, thumb_url, title, videoData, 3);
                    menuVideo.show();
                }
            }
        });
        optionMenu.addMenuButton(fabplay);

        // download video
        com.github.clans.fab.FloatingActionButton fabdl = new com.github.clans.fab.FloatingActionButton(this);
        Drawable dlIcon = vector.getDrawable(this, resources, R.drawable.download_white);
        fabdl.setImageDrawable(dlIcon);
        fabdl.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        fabdl.setColorNormal(ContextCompat.getColor(this, R.color.colorPrimary));
        fabdl.setLabelText(resources.getString(R.string.view_video_download));
        optionMenu.addMenuButton(fabdl);
        fabdl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adSakti.showInterstitial()) {
                    optionMenu.close(true);
                    MenuVideo menuVideo = new MenuVideo(context, adSakti, shareUtils, videoID, thumb_url, title, videoData, 0);
                    menuVideo.show();
                }
            }
        });

        // upload to fb
        com.github.clans.fab.FloatingActionButton fabFb = new com.github.clans.fab.FloatingActionButton(this);
        Drawable fbIcon = vector.getDrawable(this, resources, R.drawable.fb_upload);
        fabFb.setImageDrawable(fbIcon);
        fabFb.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        fabFb.setColorNormal(ContextCompat.getColor(this, R.color.colorPrimary));
        fabFb.setLabelText(resources.getString(R.string.view_video_upfb));
        optionMenu.addMenuButton(fabFb);
        fabFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adSakti.showInterstitial()) {
                    optionMenu.close(true);
                    MenuVideo menuVideo = new MenuVideo(context, adSakti, shareUtils, videoID, thumb_url, title, videoData, 1);
                    menuVideo.show();
                }

            }
        });

        // share
        com.github.clans.fab.FloatingActionButton fabShare = new com.github.clans.fab.FloatingActionButton(this);
        Drawable shareIcon = vector.getDrawable(this, resources, R.drawable.share);
        fabShare.setImageDrawable(shareIcon);
        fabShare.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        fabShare.setColorNormal(ContextCompat.getColor(this, R.color.colorPrimary));
        fabShare.setLabelText(resources.getString(R.string.view_video_share));
        optionMenu.addMenuButton(fabShare);
        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adSakti.showInterstitial()) {
                    optionMenu.close(true);
                    MenuVideo menuVideo = new MenuVideo(context, adSakti, shareUtils, videoID, thumb_url, title, videoData, 2);
                    menuVideo.show();
                }
            }
        });
        // The menu is made visible and opened once all its buttons have been added.
        optionMenu.setVisibility(View.VISIBLE);
        optionMenu.open(true);
    }

    /**
     * Fetches related videos with the same token header and fills the horizontal list. Failures
     * are silent.
     */
    private void getRelate() {
        progressBar.setVisibility(View.VISIBLE);
        String dmapi = netUtils.dmApi();
        // The client version from Preference is passed as a query parameter with this request.
        String apiUrl = dmapi + "/video/" + videoID + "/related?fields=id,title,duration,thumbnail_480_url,thumbnail_360_url,thumbnail_240_url&client_type=androidapp&client_version=" + preference.client_version() + "&family_filter=false";
        TreeMap<String, String> params = netUtils.params();
        params.put("Authorization", "OAuth2 " + token);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit(netUtils.dmApi(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.dmget(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                try {
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "list")) {
                            JSONArray list = json.getJSONArray("list");
                            // The related card is shown only for a non-empty list, so an empty or
                            // failed reply leaves it hidden.
                            if (list.length() > 0) {
                                cardViewRelate.setVisibility(View.VISIBLE);
                                final AdapterVideoRelate adapter = new AdapterVideoRelate(context, list, adSakti);
                                recyclerView.setAdapter(adapter);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads thumb_url as a Bitmap because setThumb needs the pixels for its size check and for
     * Palette.
     */
    private void setUpThumb() {
        try {
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            // The same IllegalArgumentException guard as for the avatar applies here.
            Glide.with(this).asBitmap().load(thumb_url).apply(requestOptions).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    if (resource != null) {
                        setThumb(resource);
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void setThumb(Bitmap bitmap) {
        imageThumb.setImageBitmap(bitmap);
        collapsingToolbarLayout.setTitleEnabled(true);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // For a square or portrait image, the bar is pre-scrolled by half the screen height, for
        // example 960 px on a 1920 px tall screen. post defers this until the view has been laid
        // out, and the consumed array {0, 0} receives what the behavior takes.
        if (width <= height) {
            appbarLayout.post(new Runnable() {
                @Override
                public void run() {
                    int offset = (metrics.heightPixels) / 2;
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams();
                    AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
                    if (behavior != null) {
                        behavior.onNestedPreScroll(coordinatorLayout, appbarLayout, null, 0, offset, new int[]{0, 0}, 0);
                    }
                }
            });
        }
        // The expansion is animated and happens for every loaded thumbnail, whatever its shape.
        appbarLayout.setExpanded(true, true);

        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(@NonNull Palette palette) {
                int defaultColor = ContextCompat.getColor(activity, android.R.color.black);
                // The muted swatch is used, with black as the fallback when the palette finds none.
                int mutedColor = palette.getMutedColor(defaultColor);
                // Status and navigation bar colors can be set only from Lollipop on; older
                // versions keep their defaults.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.setStatusBarColor(mutedColor);
                    window.setNavigationBarColor(mutedColor);
                }
                // A single space blanks the title while the header is expanded; the real title
                // appears only near the collapsed state.
                collapsingToolbarLayout.setTitle(" ");
                appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    // scrollRange is cached from the first callback. verticalOffset is 0 when the
                    // bar is fully expanded and -scrollRange when it is fully collapsed.
                    int scrollRange = -1;

                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        if (scrollRange == -1) {
                            scrollRange = appBarLayout.getTotalScrollRange();
                        }
                        // Within 160 px of full collapse, the toolbar shows the title and the
                        // primary dark bar colors; otherwise it shows the blank title and the
                        // muted color. With a range of 600, an offset of -500 gives 100 and
                        // switches to the collapsed style, while -400 gives 200 and keeps the
                        // expanded one.
                        if (scrollRange + verticalOffset < 160) {
                            collapsingToolbarLayout.setTitle(title);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                                getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                            }
                        } else {
                            collapsingToolbarLayout.setTitle(" ");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(mutedColor);
                                getWindow().setNavigationBarColor(mutedColor);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the whole content with the error layout. Only the info request calls this, while
     * stream failures just show a toast.
     */
    private void setError() {
        layoutError.setVisibility(View.VISIBLE);
        nestedScroll.setVisibility(View.GONE);
        errorInfo.setText(resources.getString(R.string.view_video_failed, videoID));
    }

    private void showInfo(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Every result is forwarded to the CallbackManager that was given to shareUtils, so it sees
     * the results of activities started through it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Leaving waits on the interstitial: when showInterstitial returns true, the activity
        // stays open and the press is used up.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button follows the same interstitial rule as Back and returns true either
                // way, so the event always counts as handled.
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
