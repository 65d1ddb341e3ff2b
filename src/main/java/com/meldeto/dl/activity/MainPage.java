package com.meldeto.dl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.meldeto.dl.R;
import com.meldeto.dl.adapter.AdapterMainPage;
import com.meldeto.dl.network.NetUtils;

/**
 * Home screen opened after the splash: the category grid, and a menu leading to the downloads,
 * the favourites, the settings and the promoted apps. Back ends the app.
 */
public class MainPage extends ActivityHeader {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_page);

        // The home screen has no up arrow: there is no screen below it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);

        NetUtils netUtils = new NetUtils(this);
        View connection = findViewById(R.id.connection);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The categories are laid out two to a row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        if(!netUtils.isOnline()){
            connection.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            recyclerView.setAdapter(new AdapterMainPage(this, adSakti));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.main_page, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Each menu entry maps to exactly one screen. Unknown ids go to ActivityHeader's handling.
        Class<?> target;
        switch (item.getItemId()){
            case R.id.menuDownload:
                target = Download.class;
                break;
            case R.id.menuFavorite:
                target = Favorite.class;
                break;
            case R.id.menuSetting:
                target = Setting.class;
                break;
            case R.id.menuPromote:
                target = Promote.class;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // As everywhere else, a shown interstitial takes the tap; the screen opens on the next one.
        if(!adSakti.showInterstitial()){
            startActivity(new Intent(this, target));
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
        // The tap counts as handled even when only the interstitial was shown.
        return true;
    }

    /**
     * This replaces ActivityHeader's interstitial-or-finish. Back here closes every screen of the
     * task at once, with no ad.
     */
    @Override
    public void onBackPressed(){
        exit();
    }
}
