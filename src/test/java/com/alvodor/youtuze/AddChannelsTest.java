/*
 * Robolectric tests that drive the AddChannels screen and its helpers end to end. setUp calls
 * Api.start with a TSV of fixture rows and tearDown stops YoutubeApiStub; tests that need other
 * data call Api.start again with their own file. Replies are handled in the background, so
 * assertions wait through Api.await until the lists or toasts reach the expected state. Saved data
 * lives in the default preferences and is read back through PrefHelper as LinkedHashMaps, which
 * checks both content and order.
 */
package com.alvodor.youtuze;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The management screen and the rules its lists and backups rest on. */
@RunWith(RobolectricTestRunner.class)
public class AddChannelsTest {
    /**
     * Channel ids used both in fixture rows and in assertions on saved keys.
     */
    private static final String ALPHA = "UCalpha000000000000000001";
    private static final String ROCK = "UCrock0000000000000000001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both helpers share the app's default preferences with the activities under test, so values
     * put here are what the screen reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final PrefHelper prefs = new PrefHelper(app);

    @Before
    public void setUp() throws Exception {
        // Every test begins from the shared fixture file.
        Api.start("src/test/resources/api.tsv");
    }

    @After
    public void tearDown() {
        YoutubeApiStub.stop();
    }

    private static AddChannels start() {
        // setup() runs create, start and resume, so each call counts as one start for AppRater.
        return Robolectric.buildActivity(AddChannels.class).setup().get();
    }

    /**
     * Submits the query through the action bar's SearchView, as pressing enter would; the screen
     * searches the selected tab's kind.
     */
    private static void search(AddChannels a, String q) {
        ((SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView())
                .setQuery(q, true);
    }

    private static ListView list(AddChannels a, int id) {
        return (ListView) a.findViewById(id);
    }

    /** The titles a list shows, found (VideoItem) or saved (MiniItem). */
    private static List<String> titles(ListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter ad = lv.getAdapter();
        // A missing adapter yields an empty list rather than an exception, so awaits can poll
        // before the first reply arrives.
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            out.add(o instanceof VideoItem ? ((VideoItem) o).getTitle() : ((MiniItem) o).getTitle());
        }
        return out;
    }

    private static void awaitFirst(ListView lv, String title) throws InterruptedException {
        // Waits until the list's first title matches; the size check keeps get(0) from failing on
        // an empty list.
        Api.await(() -> titles(lv).size() > 0 && titles(lv).get(0).equals(title));
    }

    private static LinkedHashMap<String, String> map(String... kv) {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        // Arguments come in id, value pairs; an odd count would throw on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void searchesEachTabWithStatsAndNextPage() throws Exception {
        AddChannels a = start();
        search(a, "Alpha");
        ListView channels = list(a, R.id.channels_found);
        awaitFirst(channels, "Alpha Bakes");
        // Only one channel matches Alpha in the fixture.
        assertEquals(1, channels.getAdapter().getCount());
        TextView stats = (TextView) channels.getAdapter().getView(0, null, channels).findViewById(R.id.video_stats);
        // The row text shows the counts filled in by the stats lookup.
        assertEquals("Subscribers: 5000     Videos: 25", stats.getText().toString());

        // Tabs are switched both by index and by tab object; either path must make the next search
        // list that tab's kind.
        a.getActionBar().setSelectedNavigationItem(1);
        search(a, "Alpha");
        awaitFirst(list(a, R.id.playlists_found), "Alpha Best");

        a.getActionBar().selectTab(a.getActionBar().getTabAt(2));
        search(a, "Alpha");
        ListView videos = list(a, R.id.videos_found);
        Api.await(() -> titles(videos).size() == 20);
        assertTrue(titles(videos).get(0).startsWith("Alpha "));
        // Asking for row 19, the last of a 20-item page, makes the adapter fetch the next page,
        // which adds the remaining 5.
        videos.getAdapter().getView(19, null, videos);
        Api.await(() -> titles(videos).size() == 25);
    }

    @Test
    public void savesCleanedTitlesDeletesCheckedWithShuffleAndCapsAt1000() throws Exception {
        // Private fixture whose titles carry the characters that a saved title must lose.
        File data = tmp.newFile("rock.tsv");
        Files.writeString(data.toPath(), String.join("\n",
                "channel\t" + ROCK + "\t-\tRock | Pop, 'Live' \"Hits\"\u201aNow\tMusic.\t10",
                "playlist\tPLrock1\t" + ROCK + "\tRock | Mix\tSongs.\trock0000001",
                "video\trock0000001\t" + ROCK + "\tRock, Song\tA song.\t2024-01-01T10:00:00Z"));
        Api.start(data.getPath());
        prefs.putLinkedHashMap("SavedChannels", map("UCkeep", "Keep|Global"));
        AddChannels a = start();
        // Per tab: saved-map key, item id, expected stored title. The expected values show how
        // titles are cleaned: '|', commas and the low quote become spaces, while straight quotes
        // are dropped, so "Rock, Song" becomes "Rock  Song".
        String[][] tabs = {{"SavedChannels", ROCK, "Rock   Pop  Live Hits Now"},
                {"SavedPlaylists", "PLrock1", "Rock   Mix"}, {"SavedVideos", "rock0000001", "Rock  Song"}};
        int[][] ids = {{R.id.channels_found, R.id.channels_saved}, {R.id.playlists_found, R.id.playlists_saved},
                {R.id.videos_found, R.id.videos_saved}};
        SharedPreferences shuffle = app.getSharedPreferences("shuffle", Context.MODE_PRIVATE);
        FileHelper files = new FileHelper(app);
        for (int t = 0; t < 3; t++) {
            String id = tabs[t][1];
            a.getActionBar().setSelectedNavigationItem(t);
            search(a, "rock");
            ListView found = list(a, ids[t][0]), saved = list(a, ids[t][1]);
            Api.await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
            // Clicking a found item saves it with the Global timer and appends it at the end of
            // the saved list.
            found.performItemClick(null, 0, 0);
            assertEquals(tabs[t][2] + "|Global", prefs.getLinkedHashMap(tabs[t][0]).get(id));
            assertEquals(tabs[t][2], titles(saved).get(titles(saved).size() - 1));

            // Seeds a shuffle cache and two shuffle settings so the delete can be seen to clear or
            // keep them.
            files.saveShuffle(id, new ArrayList<VideoItem>());
            shuffle.edit().putString(id, "on").putString(id + "_ETAG", "e").commit();
            CheckBox box = (CheckBox) saved.getAdapter().getView(titles(saved).size() - 1, null, saved)
                    .findViewById(R.id.channel_checkbox);
            box.performClick();
            // Deletes every checked saved item of the current tab.
            shadowOf(a).clickMenuItem(R.id.menu_item_delete);
            assertFalse(prefs.getLinkedHashMap(tabs[t][0]).containsKey(id));
            // Channels and playlists also lose their shuffle cache and settings; videos keep them.
            assertEquals(t == 2, files.existsShuffle(id));
            assertEquals(t == 2, shuffle.contains(id) && shuffle.contains(id + "_ETAG"));
        }
        // Only the pre-existing entry survives the three add-and-delete rounds.
        assertEquals(Arrays.asList("Keep"), titles(list(a, R.id.channels_saved)));

        LinkedHashMap<String, String> full = new LinkedHashMap<>();
        // Exactly 1000 saved channels, the cap.
        for (int i = 0; i < 1000; i++) full.put("UC" + i, "C" + i + "|Global");
        prefs.putLinkedHashMap("SavedChannels", full);
        AddChannels b = start();
        search(b, "rock");
        ListView found = list(b, R.id.channels_found);
        Api.await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        // At the cap the click adds nothing, and a toast explains why.
        assertEquals(1000, prefs.getLinkedHashMap("SavedChannels").size());
        assertTrue(ShadowToast.showedToast("Max of 1000 Channels"));
    }

    @Test
    public void longPressListsChannelPlaylistsAndSearchPrefsChooseOnResume() throws Exception {
        AddChannels a = start();
        search(a, "Alpha");
        ListView channels = list(a, R.id.channels_found);
        awaitFirst(channels, "Alpha Bakes");
        // A long press on a found channel offers that channel's playlists.
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Confirming stores the channel as the playlist source, turns its check on, and switches
        // to the Playlists tab.
        press(dialog);
        assertEquals(ALPHA, prefs.getString("playlistChannel", null));
        assertTrue(prefs.getBool("playlistChannelCheck", false));
        awaitFirst(list(a, R.id.playlists_found), "Alpha Best");
        assertEquals(1, a.getActionBar().getSelectedNavigationIndex());
        // The selected tab loads the playlists again; once both replies are in, each is listed once.
        Api.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(AddChannels.class.getName() + "$")));
        // Runs the results posted to the main thread before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Alpha Best"), titles(list(a, R.id.playlists_found)));

        // A fresh screen, so no search of the first one is still answering. The ID list wins
        // over the channel while both are checked.
        prefs.putBool("playlistIDCheck", true);
        prefs.putString("playlistIDList", "PLbeta1");
        ActivityController<AddChannels> c = Robolectric.buildActivity(AddChannels.class).setup();
        ListView playlists = list(c.get(), R.id.playlists_found);
        c.get().getActionBar().setSelectedNavigationItem(1);
        awaitFirst(playlists, "Beta Trails");
        // With the ID list unchecked, the pause and resume make the screen read the search prefs
        // again, and the stored channel takes over.
        prefs.putBool("playlistIDCheck", false);
        c.pause().resume();
        awaitFirst(playlists, "Alpha Best");
    }

    /** Types name into the open save dialog and presses its positive button. */
    private static void saveAs(AddChannels a, String name) {
        // The menu item opens the name dialog only once write permission is held.
        shadowOf(a).clickMenuItem(R.id.exportAll);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        press(d);
    }

    private static void press(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Import and clicks the listed file name. */
    private static void importFile(AddChannels a, String name) {
        shadowOf(a).clickMenuItem(R.id.importAll);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists file names; the click picks by name, not by position.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(name));
    }

    @Test
    public void exportsAfterPermissionAndImportsBackupAndSubscriptions() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        prefs.putLinkedHashMap("SavedChannels", map("UC1", "One|Global"));
        prefs.putLinkedHashMap("SavedPlaylists", map("PL1", "List|Global"));
        prefs.putLinkedHashMap("SavedVideos", map("v1", "Clip|Global"));
        AddChannels a = start();
        shadowOf(a).clickMenuItem(R.id.exportAll);
        // Without the permission, export asks for it instead of opening the dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveAs(a, "");
        assertEquals("No filename, cannot save!", ShadowToast.getTextOfLatestToast());
        // An empty name writes nothing.
        assertEquals(0, downloads.list().length);
        saveAs(a, "backup");
        saveAs(a, "list.TXT");
        // A name without an extension gets ".txt"; "list.TXT" keeps its upper-case extension
        // unchanged.
        assertEquals(Arrays.asList("backup.txt", "list.TXT"), Arrays.stream(downloads.list()).sorted().toList());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Each saved file is also registered with DownloadManager.
        assertEquals(2, shadowOf(dm).getCompletedDownloadsCount());

        prefs.putLinkedHashMap("SavedChannels", map("UC2", "Two|Global"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("SavedPlaylists").remove("SavedVideos").commit();
        AddChannels b = start();
        importFile(b, "backup.txt");
        // Import merges rather than replaces: the entry already present stays first, and the
        // backup's channel is appended after it.
        assertEquals(map("UC2", "Two|Global", "UC1", "One|Global"), prefs.getLinkedHashMap("SavedChannels"));
        // Sections that were removed before the import are restored from the backup.
        assertEquals(map("PL1", "List|Global"), prefs.getLinkedHashMap("SavedPlaylists"));
        assertEquals(map("v1", "Clip|Global"), prefs.getLinkedHashMap("SavedVideos"));
        assertEquals(Arrays.asList("Two", "One"), titles(list(b, R.id.channels_saved)));
        assertEquals(Arrays.asList("Clip"), titles(list(b, R.id.videos_saved)));

        // An OPML subscriptions file: the channel id comes from channel_id in xmlUrl, and the name
        // from the title attribute rather than from text.
        Files.writeString(new File(downloads, "My_Subscriptions.xml").toPath(),
                "<opml version=\"1.1\"><body><outline text=\"YouTube Subscriptions\" title=\"YouTube Subscriptions\">"
                + "<outline text=\"Alpha\" title=\"Alpha Bakes\" type=\"rss\""
                + " xmlUrl=\"https://www.youtube.com/feeds/videos.xml?channel_id=UCx\"/></outline></body></opml>");
        importFile(b, "My_Subscriptions.xml");
        Map<String, String> channels = prefs.getLinkedHashMap("SavedChannels");
        assertEquals(3, channels.size());
        // Subscriptions are saved with "| Global" after the title, space included, unlike the
        // "|Global" that a click saves.
        assertEquals("Alpha Bakes| Global", channels.get("UCx"));
        assertEquals("Alpha Bakes", titles(list(b, R.id.channels_saved)).get(2));
    }

    @Test
    public void rateShowsAtOnceAndStartsAreCounted() {
        start();
        // First start: count 1, no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AddChannels a = start();
        // The Rate menu item forces the dialog whatever the count.
        shadowOf(a).clickMenuItem(R.id.rate);
        assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.reset();
        start();
        start();
        // Starts three and four stay below the threshold.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        start();
        // The fifth start reaches 5 and shows the prompt unforced.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void failuresToastTheReason() throws Exception {
        AddChannels a = start();
        // With the stub stopped while the network still looks connected, failures get the general
        // message.
        YoutubeApiStub.stop();
        search(a, "Alpha");
        Api.await(() -> "The request failed, please try again".equals(ShadowToast.getTextOfLatestToast()));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Removing the active network switches ConnectionChecker to the offline text.
        shadowOf(cm).setActiveNetworkInfo(null);
        search(a, "Alpha");
        Api.await(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));

        // The main screen's tabs answer a failed fetch with NoResults: can't display, and no internet.
        Robolectric.buildActivity(MainActivity.class).setup();
        Api.await(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("Nothing to display"));
    }

    @Test
    public void rulesForBackupSectionsAndSavedValues() {
        List<LinkedHashMap> sections = new ArrayList<>();
        for (String s : new String[]{"c", "p", "v"}) sections.add(map(s, s));
        ImportExportHelper h = new ImportExportHelper(app);
        assertEquals(map("c", "c"), h.getLinkedHashMapFromList("Channels", sections));
        assertEquals(map("p", "p"), h.getLinkedHashMapFromList("Playlists", sections));
        assertEquals(map("v", "v"), h.getLinkedHashMapFromList("Videos", sections));
        // Section names map to list positions: Channels 0, Playlists 1, Videos 2. Any other name
        // gives null.
        assertNull(h.getLinkedHashMapFromList("Music", sections));

        List<MiniItem> items = new AddChannels().makeChannelList(
                map("a", "Title|Global", "b", "Plain", "c", "x|y|z"));
        // Parsing rules: title and timer are split on '|'. With no '|' there is no timer, and with
        // more than one '|' only the first part is kept as the title, with no timer.
        String[][] want = {{"a", "Title", "Global"}, {"b", "Plain", null}, {"c", "x", null}};
        for (int i = 0; i < 3; i++) {
            assertEquals(want[i][0], items.get(i).getId());
            assertEquals(want[i][1], items.get(i).getTitle());
            assertEquals(want[i][2], items.get(i).getTimerType());
            // Every built item starts unchecked.
            assertFalse(items.get(i).getCheck());
        }
    }
}
