/*
 * Fetches video pages from the API through Retrofit and appends them to AdapterVideoList. onCreate
 * reads the extras, installs the adapter and, when online, places the ads, adds a scroll listener
 * and asks for the first page. getVideos and loadDone share three fields. loading blocks a second
 * request while one is in flight, hasMore is set from each answer, and page advances only after a
 * response that held a list. Each answer, good or bad, ends in loadDone, which clears loading and
 * decides whether the error layout appears.
 */
package com.meldeto.dl.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.dl.R;
import com.meldeto.dl.adapter.AdapterVideoList;
import com.meldeto.dl.network.NetInterceptor;
import com.meldeto.dl.network.NetInterface;
import com.meldeto.dl.network.NetUtils;
import com.meldeto.dl.utils.JUtils;
import com.meldeto.dl.utils.Preference;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Videos of a category (extras catid and catname) or of a user (extras userid and username) from
 * the video API. Pages of ten are fetched one after the other as the list is scrolled to its end,
 * for as long as the API answers has_more.
 */
public class VideoList extends ActivityHeader {
    /**
     * Sent with every request; the adapter receives the raw item objects, so only these fields
     * reach it.
     */
    private static final String FIELDS = "id,title,duration,thumbnail_240_url,thumbnail_360_url,thumbnail_480_url,owner,owner.screenname,owner.avatar_240_url";

    private NetUtils netUtils;
    private JUtils jUtils;
    private Resources resources;
    private String token, catid, userid, name;
    private RelativeLayout layoutError;
    private TextView errorInfo;
    private CircularProgressBar progressBar;
    private AdapterVideoList adapter;
    /**
     * The number of the next page to request, starting at 1; after pages 1 and 2 have loaded it is
     * 3.
     */
    private int page = 1;
    /**
     * hasMore starts false, so the scroll listener does nothing until a page has said more exist.
     */
    private boolean loading = false, hasMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_list);

        resources = getResources();
        netUtils = new NetUtils(this);
        jUtils = new JUtils();
        // Read once per screen and sent with every page request as the OAuth2 Authorization entry.
        token = new Preference(this).token();

        // A category wins when both kinds of extras are given.
        Intent intent = getIntent();
        catid = intent.getStringExtra("catid");
        userid = intent.getStringExtra("userid");
        // name may be null when the extra is missing; the toolbar then shows an empty title, and
        // the messages are formatted with name as it is.
        name = catid != null ? intent.getStringExtra("catname") : intent.getStringExtra("username");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(name != null ? name : "");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        View connection = findViewById(R.id.connection);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        layoutError = (RelativeLayout) findViewById(R.id.layoutError);
        errorInfo = (TextView) findViewById(R.id.errorInfo);
        progressBar = (CircularProgressBar) findViewById(R.id.progressBar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter is set even offline, where the list is then only hidden.
        adapter = new AdapterVideoList(this, adSakti);
        recyclerView.setAdapter(adapter);

        if(!netUtils.isOnline()){
            connection.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy){
                    // The end of the list is reached when it cannot scroll further down.
                    if(!recyclerView.canScrollVertically(1) && !loading && hasMore){
                        // onScrolled fires many times during one scroll; without the loading
                        // guard, several requests for the same page could be in flight and append
                        // it more than once.
                        getVideos();
                    }
                }
            });

            getVideos();
        }
    }

    private void getVideos(){
        // Set before the request is queued and cleared only in loadDone, on the success path and
        // the failure path alike.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        String apiUrl;
        if(catid != null){
            // For catid "music" on page 2 this gives dmApi() + "/videos?channel=music&fields=" +
            // FIELDS + "&page=2&limit=10"; the user form puts userid in the path instead.
            apiUrl = netUtils.dmApi() + "/videos?channel=" + catid + "&fields=" + FIELDS + "&page=" + page + "&limit=10";
        } else {
            apiUrl = netUtils.dmApi() + "/user/" + userid + "/videos?fields=" + FIELDS + "&page=" + page + "&limit=10";
        }

        TreeMap<String, String> params = netUtils.params();
        params.put("Authorization", "OAuth2 " + token);

        // A new client and Retrofit instance are built for each page, each with an interceptor
        // holding these params.
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit(netUtils.dmApi(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.dmget(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response){
                progressBar.setVisibility(View.GONE);
                // Stays true unless the body parses to an object with a non-null "list"; a null
                // body, a missing list or a JSONException all count as failure.
                boolean error = true;
                try {
                    String body = netUtils.getBody(response);
                    if(body != null){
                        JSONObject json = new JSONObject(body);
                        if(json.has("list") && !json.isNull("list")){
                            error = false;
                            JSONArray list = json.getJSONArray("list");
                            for(int i = 0; i < list.length(); i++){
                                JSONObject item = list.getJSONObject(i);
                                // Items without an id are skipped, so a page can add fewer than
                                // ten rows.
                                if(jUtils.has(item, "id")){
                                    adapter.add(item, item.getString("id"), "id");
                                }
                            }
                            // A missing has_more reads as false, which ends the paging.
                            hasMore = json.optBoolean("has_more", false);
                            // An empty first page gets a notice instead of a blank screen.
                            if(page == 1 && list.length() == 0){
                                setError(resources.getString(R.string.video_list_empty, name));
                            }
                            // Not reached on failure, so the same page number is requested again
                            // later.
                            page++;
                        }
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
                // Runs after the try as well as after a caught JSONException, so loading is always
                // cleared.
                loadDone(error);
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t){
                // A network failure is handled like an unusable body.
                progressBar.setVisibility(View.GONE);
                loadDone(true);
            }
        });
    }

    /**
     * Only a failed first page shows the error layout; a failed later page leaves the list as it
     * is, and a later scroll at the end asks for that page again.
     */
    private void loadDone(boolean error){
        loading = false;
        // page is still 1 only if no page has loaded yet; an empty first page has already moved it
        // to 2, so its notice is not replaced here.
        if(error && page == 1){
            setError(resources.getString(R.string.video_list_failed, name));
        }
    }

    /**
     * Nothing in this class hides the layout again once shown.
     */
    private void setError(String msg){
        layoutError.setVisibility(View.VISIBLE);
        errorInfo.setText(msg);
    }
}
