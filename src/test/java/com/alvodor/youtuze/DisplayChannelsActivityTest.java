/*
 * Tests DisplayChannelsActivity, the videos tab of MainActivity, PlayerActivity and
 * PlayerAltActivity against YoutubeApiStub. Before each test setUp serves api.tsv, and tearDown
 * stops the server afterwards; tests that need extra rows call Api.start again with a file from
 * data(). The helpers open the screen through its TYPE, ID and CONTENT_NAME extras and read titles
 * from the videos_found adapter. Rows are tapped through performItemClick, and menu items are
 * driven by calling onOptionsItemSelected directly. Player choice, autoplay and shuffle are all
 * steered through the default preferences, the "shuffle" preferences file and the package
 * manager's view of the YouTube app.
 */
package com.alvodor.youtuze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.alvodor.youtuze.pro.R;
import com.alvodor.youtuze.stub.YoutubeApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/** The channel / playlist screen and the players it starts. */
@RunWith(RobolectricTestRunner.class)
public class DisplayChannelsActivityTest {
    /**
     * The channel id whose uploads the test data holds as the Alpha videos that alpha() names.
     */
    private static final String ALPHA = "UCalpha000000000000000001";
    /**
     * The YouTube app's package; whether it is installed and enabled decides between
     * PlayerActivity and PlayerAltActivity.
     */
    private static final String YT = "com.google.android.youtube";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences that Api.start writes apiRoot into; tests change player and
     * channel options here before opening a screen.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        Api.start("src/test/resources/api.tsv");
    }

    @After
    public void tearDown() {
        YoutubeApiStub.stop();
    }

    /**
     * Returns without waiting, for tests that expect the first load to fail or that wait for a
     * count of their own.
     */
    private DisplayChannelsActivity open(String type, String id) {
        Intent i = new Intent(app, DisplayChannelsActivity.class)
                .putExtra("TYPE", type).putExtra("ID", id).putExtra("CONTENT_NAME", "Alpha");
        return Robolectric.buildActivity(DisplayChannelsActivity.class, i).setup().get();
    }

    /** Opens the screen and waits for its first page. */
    private DisplayChannelsActivity loaded(String type, String id) throws Exception {
        DisplayChannelsActivity a = open(type, id);
        // count() is 0 while the adapter is null, so this waits until the first page has been set.
        Api.await(() -> count(a) > 0);
        return a;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.videos_found);
    }

    /**
     * A null adapter counts as empty so that await conditions can be polled before anything has
     * loaded.
     */
    private static int count(Activity a) {
        ListAdapter ad = list(a).getAdapter();
        return ad == null ? 0 : ad.getCount();
    }

    private static List<String> titles(Activity a) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < count(a); i++) {
            t.add(((VideoItem) list(a).getAdapter().getItem(i)).getTitle());
        }
        return t;
    }

    /** Titles of the test data's Alpha videos number from to number to, in that order. */
    private static List<String> alpha(int from, int to) {
        List<String> t = new ArrayList<>();
        for (int n = from; ; n += from < to ? 1 : -1) {
            t.add((n % 5 == 0 ? "Alpha Bread " : "Alpha Cake ") + n);
            if (n == to) return t;
        }
    }

    /**
     * Asking the adapter for the last row's view is what makes the screen request its next page,
     * as the paging tests show by the toast and the growing count.
     */
    private static void drawLast(Activity a) {
        ListView lv = list(a);
        lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
    }

    /** Taps row pos and returns the intent it started. */
    private static Intent tap(Activity a, int pos) {
        // In MainActivity the grid sits inside the fvideos fragment's view rather than in the
        // activity's own layout.
        AdapterView<?> v = a instanceof MainActivity
                ? ((MainActivity) a).fvideos.getView().findViewById(R.id.videos_found) : list(a);
        // Both the position and the row id are given as pos.
        v.performItemClick(v.getAdapter().getView(pos, null, v), pos, pos);
        // This returns null when the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    private static Menu menu(Activity a) {
        return shadowOf(a).getOptionsMenu();
    }

    private static void select(Activity a, int id) {
        a.onOptionsItemSelected(menu(a).findItem(id));
    }

    private String text(int id) {
        return app.getString(id);
    }

    /** The test data plus the given lines, as a new data file. */
    private String data(String... lines) throws Exception {
        File f = tmp.newFile();
        List<String> all = new ArrayList<>(Files.readAllLines(Paths.get("src/test/resources/api.tsv")));
        all.addAll(Arrays.asList(lines));
        Files.write(f.toPath(), all);
        return f.getPath();
    }

    private static String player(Intent i) {
        // The started intents are explicit, so the component's class name shows which player was
        // picked.
        return i.getComponent().getClassName();
    }

    private void installYoutube() {
        PackageInfo p = new PackageInfo();
        p.packageName = YT;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = YT;
        // Registering the package makes the app see YouTube as installed; its enabled state is
        // then switched through setApplicationEnabledSetting.
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    @Test
    public void channelAndPlaylistListAPageAtATime() throws Exception {
        DisplayChannelsActivity a = loaded("channel", ALPHA);
        // A channel lists its newest uploads first: page one holds numbers 25 down to 6, and the
        // remaining five come with page two.
        assertEquals(alpha(25, 6), titles(a));
        drawLast(a);
        assertTrue(ShadowToast.showedToast(text(R.string.DC_LoadingMoreVideos)));
        Api.await(() -> count(a) == 25);
        assertEquals(alpha(25, 1), titles(a));

        DisplayChannelsActivity p = loaded("playlist", "PLalpha1");
        // The playlist runs from 1 upward, with 20 videos on its first page and 2 more after.
        assertEquals(alpha(1, 20), titles(p));
        drawLast(p);
        Api.await(() -> count(p) == 22);
        assertEquals(alpha(1, 22), titles(p));
    }

    @Test
    public void searchWithinChannelThenClearAndWhereHidden() throws Exception {
        // Another channel has a matching video too.
        Api.start(data("video\tbeta0000003\tUCbeta0000000000000000002\tBeta Bread Stop\tA bakery.\t2024-02-03T10:00:00Z"));
        DisplayChannelsActivity a = loaded("channel", ALPHA);
        assertTrue(menu(a).findItem(R.id.action_search).isVisible());
        assertFalse(menu(a).findItem(R.id.clearsearch).isVisible());

        ((SearchView) menu(a).findItem(R.id.action_search).getActionView()).setQuery("bread", true);
        // The answer is five, not six, because the Beta video that also matches "bread" belongs to
        // another channel. The order of the search results is not checked, hence the sets.
        Api.await(() -> count(a) == 5);
        assertEquals(new HashSet<>(Arrays.asList("Alpha Bread 5", "Alpha Bread 10", "Alpha Bread 15",
                "Alpha Bread 20", "Alpha Bread 25")), new HashSet<>(titles(a)));
        assertTrue(menu(a).findItem(R.id.clearsearch).isVisible());

        select(a, R.id.clearsearch);
        // Clearing the search brings back only the first plain page of 20, not the 25 seen before
        // searching.
        Api.await(() -> count(a) == 20);
        assertEquals(alpha(25, 6), titles(a));
        assertFalse(menu(a).findItem(R.id.clearsearch).isVisible());
        // The plain list pages again once the search is cleared.
        drawLast(a);
        Api.await(() -> count(a) == 25);

        // Search is offered for channels only, never on a playlist screen.
        assertFalse(menu(loaded("playlist", "PLalpha1")).findItem(R.id.action_search).isVisible());
        // The preference is committed before the next screen is built, so its menu is created with
        // search hidden.
        prefs.edit().putBoolean("channelHideSearch", true).commit();
        assertFalse(menu(loaded("channel", ALPHA)).findItem(R.id.action_search).isVisible());
    }

    @Test
    public void autoplayTogglesAndDrivesBothPlayers() throws Exception {
        DisplayChannelsActivity a = loaded("channel", ALPHA);
        select(a, R.id.action_autoplay);
        assertTrue(prefs.getBoolean("channelAutoPlay", false));
        assertTrue(menu(a).findItem(R.id.action_autoplay).isChecked());
        Intent tap = tap(a, 3); // Alpha Cake 22

        // With YouTube not installed the tap targets PlayerAltActivity, so its extras are re-aimed
        // at PlayerActivity to test that player as well.
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(tap).setClass(app, PlayerActivity.class)).setup().get();
        Intent yt = shadowOf(p).getNextStartedActivity();
        assertEquals("vnd.youtube:alpha000022", yt.getDataString());
        // With autoplay on, a finished YouTube run starts the next list entry, 21, the one below
        // 22 in the newest-first order.
        shadowOf(p).receiveResult(yt, Activity.RESULT_OK, null);
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals("vnd.youtube:alpha000021", next.getDataString());

        PlayerAltActivity alt = Robolectric.buildActivity(PlayerAltActivity.class, tap).setup().get();
        WebView web = (WebView) ((ViewGroup) alt.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("'alpha000022'"));
        // The page's JavaScript bridge named AltPlayer is the activity itself, so calling
        // onVideoEnded on it acts as the page reporting the end.
        PlayerAltActivity page = (PlayerAltActivity) shadowOf(web).getJavascriptInterface("AltPlayer");
        page.onVideoEnded();
        // Idling lets any work that onVideoEnded posts to the main looper run before the loaded
        // page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("'alpha000021'"));

        select(a, R.id.action_autoplay);
        assertFalse(prefs.getBoolean("channelAutoPlay", true));
        // Autoplay was switched off after p was created, so the preference is evidently read when
        // the result arrives: p now finishes instead of starting video 20.
        shadowOf(p).receiveResult(next, Activity.RESULT_OK, null);
        assertNull(shadowOf(p).getNextStartedActivity());
        assertTrue(p.isFinishing());
        page.onVideoEnded();
        shadowOf(Looper.getMainLooper()).idle();
        // The alternative player keeps its last video, 21, when autoplay is off.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("'alpha000021'"));
    }

    @Test
    public void shuffleCachesReloadsRebuildsAndRestores() throws Exception {
        SharedPreferences shuffle = app.getSharedPreferences("shuffle", 0);
        // A size of 20 equals one page, so shuffling stops after the first page.
        prefs.edit().putString("channelShuffleSize", "20").commit();
        DisplayChannelsActivity a = loaded("channel", ALPHA);
        select(a, R.id.action_shuffleMode);
        // The etag is stored last in this flow, so its presence signals that the cache file and
        // the shuffle flag exist too.
        Api.await(() -> shuffle.contains(ALPHA + "_ETAG"));
        assertTrue(new FileHelper(app).existsShuffle(ALPHA));
        assertTrue(shuffle.getBoolean(ALPHA, false));
        // Stops at channelShuffleSize although a next page exists.
        assertEquals(new HashSet<>(alpha(25, 6)), new HashSet<>(titles(a)));
        // Same titles in a different order shows the list was shuffled and not just reloaded.
        assertNotEquals(alpha(25, 6), titles(a));
        assertTrue(a.getActionBar().getTitle().toString().startsWith(text(R.string.DC_Shuffled)));
        String etag = shuffle.getString(ALPHA + "_ETAG", null);

        // Same listing: the cached 20 come back although the size now asks for 25.
        prefs.edit().putString("channelShuffleSize", "25").commit();
        DisplayChannelsActivity b = loaded("channel", ALPHA);
        assertTrue(ShadowToast.showedToast(text(R.string.DC_loadingShuffleCache)));
        assertEquals(new HashSet<>(alpha(25, 6)), new HashSet<>(titles(b)));

        // An unreadable cache file with the same etag: the failure is toasted, the plain list stays.
        Files.write(new File(app.getFilesDir(), "shuffleCache/" + ALPHA).toPath(), new byte[]{1});
        assertEquals(alpha(25, 6), titles(loaded("channel", ALPHA)));
        assertTrue(ShadowToast.showedToast(text(R.string.DC_FailedToLoadShuffle)));

        // One more upload: the etag differs, so the list is gathered anew over two pages.
        Api.start(data("video\talpha000026\t" + ALPHA + "\tAlpha Cake 26\tBaking day 26.\t2024-01-26T10:00:00Z"));
        // Toasts from the earlier screens are cleared so that they cannot satisfy the checks
        // below.
        ShadowToast.reset();
        DisplayChannelsActivity c = open("channel", ALPHA);
        // The count is 26 although the size is 25, because the second page is taken whole: 20
        // videos plus 6.
        Api.await(() -> count(c) == 26);
        assertTrue(ShadowToast.showedToast(text(R.string.DC_ChannelHasUpdated)));
        assertFalse(ShadowToast.showedToast(text(R.string.DC_loadingShuffleCache)));
        assertEquals(new HashSet<>(alpha(26, 1)), new HashSet<>(titles(c)));
        assertNotEquals(etag, shuffle.getString(ALPHA + "_ETAG", null));

        ShadowToast.reset();
        select(c, R.id.action_updateShuffle);
        // The toast text is the two strings around the count, for example the saving text, then
        // "26", then the videos-in-list text; it must match exactly.
        String saved = text(R.string.DC_SavingCache) + 26 + text(R.string.DC_VideosInList);
        Api.await(() -> ShadowToast.showedToast(saved));
        assertFalse(ShadowToast.showedToast(text(R.string.DC_loadingShuffleCache)));

        select(c, R.id.action_shuffleMode);
        assertFalse(shuffle.getBoolean(ALPHA, true));
        // Leaving shuffle mode shows the plain first page again, now numbers 26 down to 7, under
        // the CONTENT_NAME title.
        assertEquals(alpha(26, 7), titles(c));
        assertEquals("Alpha", c.getActionBar().getTitle().toString());
    }

    @Test
    public void tapPicksThePlayerByYoutubeAppAndStyle() throws Exception {
        Intent i = tap(loaded("channel", ALPHA), 2);
        // Without the YouTube app installed, the alternative player is chosen.
        assertEquals(PlayerAltActivity.class.getName(), player(i));
        assertEquals("alpha000023", i.getStringExtra("VIDEO_ID"));
        // CONTENT_POS carries the tapped row and CONTENT_LIST the whole loaded page of 20, which
        // is the list that autoplay steps through.
        assertEquals(2, i.getIntExtra("CONTENT_POS", -1));
        assertEquals(alpha(25, 6).get(2), ((List<VideoItem>) i.getSerializableExtra("CONTENT_LIST")).get(2).getTitle());
        assertEquals(20, ((List<?>) i.getSerializableExtra("CONTENT_LIST")).size());

        installYoutube();
        assertEquals(PlayerActivity.class.getName(), player(tap(loaded("channel", ALPHA), 2)));
        PackageManager pm = app.getPackageManager();
        // A user-disabled YouTube counts as absent.
        pm.setApplicationEnabledSetting(YT, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertEquals(PlayerAltActivity.class.getName(), player(tap(loaded("channel", ALPHA), 2)));
        pm.setApplicationEnabledSetting(YT, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // With YouTube enabled again, playerStyle ALTERNATIVE alone still selects the alternative
        // player.
        prefs.edit().putString("playerStyle", "ALTERNATIVE").commit();
        assertEquals(PlayerAltActivity.class.getName(), player(tap(loaded("channel", ALPHA), 2)));
    }

    @Test
    public void videosTabTapPicksThePlayerTheSameWay() throws Exception {
        installYoutube();
        LinkedHashMap<String, String> saved = new LinkedHashMap<>();
        saved.put("alpha000003", "Alpha Cake 3|0");
        // Saved videos map an id to a "title|…" string in the form PrefHelper stores; one entry
        // gives the videos tab a single row.
        new PrefHelper(app).putLinkedHashMap("SavedVideos", saved);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.getActionBar().selectTab(m.videosTab);
        // The fragment's view is null until selecting the tab has attached it, so both conditions
        // are polled.
        Api.await(() -> m.fvideos.getView() != null
                && ((GridView) m.fvideos.getView().findViewById(R.id.videos_found)).getCount() == 1);
        Intent i = tap(m, 0);
        assertEquals(PlayerActivity.class.getName(), player(i));
        assertEquals("alpha000003", i.getStringExtra("VIDEO_ID"));
        // A plain disabled state also sends the tap to the alternative player.
        app.getPackageManager().setApplicationEnabledSetting(YT, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertEquals(PlayerAltActivity.class.getName(), player(tap(m, 0)));
    }

    @Test
    public void failuresToastTheReasonWithoutCrashing() throws Exception {
        // The same failure text is expected both for an unknown channel and for a stopped server,
        // so every wait compares the latest toast with it.
        String reason = new ConnectionChecker(app).GetFailedReason();
        DisplayChannelsActivity a = open("channel", "UCnobody00000000000000000");
        Api.await(() -> reason.equals(ShadowToast.getTextOfLatestToast()));
        // A failed first load leaves no adapter at all rather than an empty one.
        assertNull(list(a).getAdapter());

        // Stand-in gone after the first page: paging and search fail, the list stays usable.
        DisplayChannelsActivity b = loaded("channel", ALPHA);
        YoutubeApiStub.stop();
        // Each reset keeps the previous failure toast from satisfying the next wait.
        ShadowToast.reset();
        drawLast(b);
        Api.await(() -> reason.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        ((SearchView) menu(b).findItem(R.id.action_search).getActionView()).setQuery("bread", true);
        Api.await(() -> reason.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(alpha(25, 6), titles(b));
        // Rows already loaded stay tappable after the failures.
        assertEquals("alpha000023", tap(b, 2).getStringExtra("VIDEO_ID"));
    }
}
