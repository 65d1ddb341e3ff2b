/*
 * Drives the browsing screens in Robolectric against the local server that AppHost starts and
 * points the app at, checking what each screen shows and which activity it starts next with which
 * extras. Each test gets a fresh AppHost in setUp and closes it in tearDown, so servers and the
 * dl.server property do not carry over between tests. Tests that need a token call behindCheck
 * first, then launch screens straight from intents. Waits go through host.until, which idles the
 * main looper and starts requested services until a condition holds or ten seconds pass.
 */
package com.meldeto.dl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeto.dl.activity.Download;
import com.meldeto.dl.activity.Favorite;
import com.meldeto.dl.activity.MainPage;
import com.meldeto.dl.activity.PhotoViewer;
import com.meldeto.dl.activity.Promote;
import com.meldeto.dl.activity.Setting;
import com.meldeto.dl.activity.VideoList;
import com.meldeto.dl.activity.ViewVideo;
import com.meldeto.dl.adapter.AdapterVideoList;
import com.meldeto.dl.ads.AdSakti;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * MainPage, VideoList and ViewVideo against the stand-in server, begun behind the device
 * check where a token is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * A new host per test, so each test gets its own server port.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void mainPageOpensCategoriesAndMenuScreens() {
        MainPage main = AppHost.launch(MainPage.class, new Intent());
        // until gives false after ten seconds, which fails the assertTrue instead of hanging; the
        // screen text is read only once the list holds "Animals".
        assertTrue(host.until(() -> AppHost.find(main, "Animals") != null, 10000));
        String screen = AppHost.screen(main);
        for (String name : new String[]{"Music", "Sport", "News", "Animals"}) assertTrue(screen, screen.contains(name));

        // find returns the label's TextView, and tap climbs to its nearest clickable parent, which
        // is the category row.
        assertTrue(AppHost.tap(AppHost.find(main, "Sport")));
        // next takes the intent off the shadow's queue of started activities, so each call checks
        // the following start in order.
        Intent list = next(main, VideoList.class);
        assertEquals("sport", list.getStringExtra("catid"));
        assertEquals("Sport", list.getStringExtra("catname"));

        // items and screens are paired by index: clicking items[i] must start screens[i], and
        // clickMenuItem gives false when the id is not in the menu.
        int[] items = {R.id.menuDownload, R.id.menuFavorite, R.id.menuSetting, R.id.menuPromote};
        Class<?>[] screens = {Download.class, Favorite.class, Setting.class, Promote.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(main).clickMenuItem(items[i]));
            next(main, screens[i]);
        }
    }

    @Test
    public void categoryListPagesOpensVideoAndOwner() {
        host.behindCheck();
        VideoList list = videoList("catid", "music", "catname", "Music");
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
        // The wait also needs a holder at position 0, so the rows are laid out before the tap and
        // the avatar lookup below use them.
        assertTrue(host.until(() -> adapter.getItemCount() == 10 && recycler.findViewHolderForAdapterPosition(0) != null, 10000));
        assertEquals("Music", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());

        // A row opens its video, its avatar the owner's list.
        assertTrue(AppHost.tap(AppHost.find(list, "Live: \"Night/Day\" set?")));
        assertEquals("xmusic01", next(list, ViewVideo.class).getStringExtra("videoID"));
        // The avatar is the clickable view itself, so it is clicked directly rather than through
        // tap.
        View avatar = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.owner_img);
        assertTrue(avatar.performClick());
        Intent owner = next(list, VideoList.class);
        assertEquals("umelody", owner.getStringExtra("userid"));
        assertEquals("Melody Hall", owner.getStringExtra("username"));

        // The end of the list asks for page 2; the ad row comes after 15 videos.
        recycler.scrollBy(0, 1000000);
        // Page 2 brings ten more videos: 20 videos plus one ad row give 21.
        assertTrue(host.until(() -> adapter.getItemCount() == 21, 10000));
        // Positions 0 to 14 are the first fifteen videos, so the ad row takes index 15.
        assertTrue(isAdRow(recycler, 15));
        assertFalse(isAdRow(recycler, 14));
    }

    @Test
    public void userListAndEmptyCategory() {
        host.behindCheck();
        VideoList user = videoList("userid", "ubeats", "username", "Beat Workshop");
        RecyclerView recycler = user.findViewById(R.id.recyclerView);
        assertTrue(host.until(() -> recycler.getAdapter().getItemCount() == 10 && recycler.findViewHolderForAdapterPosition(0) != null, 10000));
        assertEquals("Beat Workshop", ((Toolbar) user.findViewById(R.id.toolbar)).getTitle().toString());
        // ubeats' first video, not the category's first (xmusic01 of umelody).
        assertNotNull(AppHost.find(user, "Acoustic morning session"));
        // The category's first video must be absent, which shows the list was loaded by userid and
        // not by category.
        assertTrue(AppHost.find(user, "Live: \"Night/Day\" set?") == null);

        VideoList empty = videoList("catid", "animals", "catname", "Animals");
        // An empty category shows the error layout, with a message formatted from the catname
        // extra.
        assertTrue(host.until(() -> empty.findViewById(R.id.layoutError).isShown(), 10000));
        assertEquals(empty.getString(R.string.video_list_empty, "Animals"), text(empty, R.id.errorInfo));
    }

    @Test
    public void adapterDropsDuplicatesAndEmptyIdsAndSpacesAdRows() throws Exception {
        // The activity serves only as the Context for the adapter and AdSakti; no server call is
        // involved.
        MainPage activity = AppHost.launch(MainPage.class, new Intent());
        AdapterVideoList adapter = new AdapterVideoList(activity, new AdSakti(activity));
        for (int i = 0; i < 15; i++) adapter.add(video("v" + i), "v" + i, "id");
        // Fifteen videos plus the ad row added after the fifteenth give 16.
        assertEquals(16, adapter.getItemCount());
        // A repeated id, an empty id and a null id are each dropped, so the count stays at 16.
        adapter.add(video("v3"), "v3", "id");
        adapter.add(video(""), "", "id");
        adapter.add(new JSONObject(), null, "id");
        assertEquals(16, adapter.getItemCount());
        // Ad rows count as rows: the next ad comes after 14 more videos, at index 30.
        for (int i = 15; i < 29; i++) adapter.add(video("v" + i), "v" + i, "id");
        // 29 videos plus ad rows at 15 and 30 give 31.
        assertEquals(31, adapter.getItemCount());
        // isAdRow builds holders with the recycler as parent, so the adapter is attached to one
        // with a layout manager.
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        assertTrue(isAdRow(recycler, 15));
        assertTrue(isAdRow(recycler, 30));
        assertFalse(isAdRow(recycler, 29));
    }

    @Test
    public void viewVideoShowsInfoStreamsRelatedAndFavourite() {
        host.behindCheck();
        ViewVideo view = viewVideo("xmusic01");
        assertTrue(host.until(() -> view.findViewById(R.id.optionMenu).isShown() && view.findViewById(R.id.cardViewRelate).isShown(), 10000));
        // rows gives "key=value;" pairs; the Date value depends on the device's zone, so only the
        // text before and after it is checked.
        String info = rows(view, R.id.tableLayout);
        assertTrue(info, info.startsWith("Title=Live: \"Night/Day\" set?;ID=xmusic01;Date="));
        assertTrue(info, info.endsWith(";Duration=02:12;Views=1237;Resolution=1280x720;"));
        // The 480 hls entry is no row; metadata answered, so no warning.
        assertEquals("=320x240;=512x384;=848x480;=1280x720;", rows(view, R.id.tableLayoutdl));
        assertFalse(view.findViewById(R.id.videoWarning).isShown());
        // The related list shows ten videos.
        assertEquals(10, ((RecyclerView) view.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        assertEquals("Melody Hall", text(view, R.id.owner_name));
        assertTrue(AppHost.tap(view.findViewById(R.id.layoutOwner)));
        Intent owner = next(view, VideoList.class);
        assertEquals("umelody", owner.getStringExtra("userid"));
        assertEquals("Melody Hall", owner.getStringExtra("username"));

        assertTrue(AppHost.tap(view.findViewById(R.id.viewCapture)));
        // The image URL holds the host's port, which changes every run, so only its ending is
        // checked.
        assertTrue(next(view, PhotoViewer.class).getStringExtra("imageUrl").endsWith("/img/filmstrip-xmusic01.png"));

        View addFavorite = view.findViewById(R.id.addFavorite);
        // After the add the button hides, and a freshly launched Favorite screen must list the
        // video with its duration, so the favourite outlives this activity.
        assertTrue(addFavorite.performClick());
        assertEquals(view.getString(R.string.view_video_add_fav_success), ShadowToast.getTextOfLatestToast());
        assertFalse(addFavorite.isShown());
        Favorite favorite = AppHost.launch(Favorite.class, new Intent());
        assertTrue(host.until(() -> AppHost.find(favorite, "Live: \"Night/Day\" set?") != null, 10000));
        assertNotNull(AppHost.find(favorite, "02:12"));
    }

    @Test
    public void streamFallbacksAndUnknownVideo() {
        host.behindCheck();
        // No metadata: the embed page gives the streams, with the warning.
        ViewVideo embed = viewVideo("xmusic02");
        assertTrue(host.until(() -> embed.findViewById(R.id.optionMenu).isShown(), 10000));
        assertTrue(embed.findViewById(R.id.videoWarning).isShown());
        assertEquals("=320x240;=512x384;", rows(embed, R.id.tableLayoutdl));

        // The expected message is built before launch so that until can compare it with the latest
        // toast.
        String none = embed.getString(R.string.view_video_get_stream_failed, "xmusic03");
        ViewVideo noStream = viewVideo("xmusic03");
        assertTrue(host.until(() -> none.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(noStream.findViewById(R.id.optionMenu).isShown());
        // A video with no stream leaves the download table empty and the option menu hidden.
        assertEquals("", rows(noStream, R.id.tableLayoutdl));

        ViewVideo unknown = viewVideo("xunknown");
        assertTrue(host.until(() -> unknown.findViewById(R.id.layoutError).isShown(), 10000));
        // An unknown id shows the error layout, with a message formatted from the id.
        assertEquals(unknown.getString(R.string.view_video_failed, "xunknown"), text(unknown, R.id.errorInfo));
    }

    private static VideoList videoList(String idKey, String id, String nameKey, String name) {
        return AppHost.launch(VideoList.class, new Intent().putExtra(idKey, id).putExtra(nameKey, name));
    }

    private static ViewVideo viewVideo(String id) {
        return AppHost.launch(ViewVideo.class, new Intent().putExtra("videoID", id));
    }

    /** The activity that this one started next, checked to be of that class. */
    private static Intent next(Activity activity, Class<?> cls) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Checked before getComponent, so a missing start fails as an assertion and not as a
        // NullPointerException.
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The key=value; rows of a table filled by TabRow. */
    private static String rows(Activity activity, int id) {
        ViewGroup table = activity.findViewById(id);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            out.append(((TextView) row.findViewById(R.id.rowkey)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.rowvalue)).getText()).append(';');
        }
        return out.toString();
    }

    /** Binds the adapter's row at position into a fresh holder: an ad row shows ads, not content. */
    @SuppressWarnings("unchecked")
    private static boolean isAdRow(RecyclerView recycler, int position) {
        // The unchecked cast lets createViewHolder and bindViewHolder be called with a plain
        // ViewHolder type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) recycler.getAdapter();
        // View type 0 is used for every position: one layout holds both the ads and content views,
        // and binding decides which is visible.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, 0);
        adapter.bindViewHolder(holder, position);
        boolean ads = holder.itemView.findViewById(R.id.ads).getVisibility() == View.VISIBLE;
        // Visible ads and gone content must agree, so a row with both or neither showing fails
        // here.
        assertEquals(ads, holder.itemView.findViewById(R.id.content).getVisibility() == View.GONE);
        return ads;
    }

    private static JSONObject video(String id) throws Exception {
        // Only id and title are set; the adapter's dedup and ad spacing depend on the id passed to
        // add, not on other fields.
        return new JSONObject().put("id", id).put("title", "Video " + id);
    }
}
