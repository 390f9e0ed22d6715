/*
 * Main screen with three action-bar tabs, channels, playlists and videos, each wired to its
 * fragment through a TabListener. Settings, preferences and, optionally, exiting go through
 * GetPassword. It compares the SHA-1 hex of the typed text with the stored hashedPassword and, on
 * a match, hands an action string to chooseintent. The back button follows the once, twice or long
 * preference and always ends in moveBack. onResume restarts the Activity when the theme preference
 * no longer matches the one applied in onCreate.
 */
package com.alvodor.youtuze;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.util.Charsets;
import com.google.common.hash.Hashing;
import com.alvodor.youtuze.pro.R;

import java.lang.reflect.Field;

public class MainActivity extends Activity {

    /**
     * Holds the most recently typed password text.
     */
    private String m_Text = "";

    /**
     * Time of the last back press in milliseconds, used by the "twice" mode.
     */
    private Long back_pressed = 0L;
    /**
     * Theme applied in onCreate; onResume compares the preference with it.
     */
    private int themeInt;

    /**
     * Static application context set in onCreate; InternetCheck and NoResults depend on it being
     * set.
     */
    public static Context contextOfApp;
    private Tracker mTracker;
    private PrefHelper pf;

    ActionBar.Tab channelsTab, playlistsTab, videosTab;
    /**
     * The fragments are created once with the Activity and reused each time their tab is selected.
     */
    Fragment fchannels = new FragTab_Channels();
    Fragment fplaylists = new FragTab_Playlists();
    Fragment fvideos = new FragTab_Videos();


    /**
     * Runs the action only after a password check passes or when no password is stored; an unknown
     * action string does nothing.
     */
    private void chooseintent(String action) {
        if (action.equals("doprefs"))
            doprefs();
        else if (action.equals("dosettings"))
            dosettings();
        else if (action.equals("dobackbutton"))
            moveTaskToBack(true);

    }

    private void doprefs() {
        Intent prefsActivity = new Intent();
        prefsActivity.setClassName( this, "com.alvodor.youtuze.MyPreferenceActivity");
        startActivity(prefsActivity);
    }

    private void dosettings() {
        startActivity(new Intent(this, AddChannels.class));
    }

    /**
     * The analytics event is sent before any password check, so an exit that is cancelled is still
     * counted. The task is moved to the background, not finished.
     */
    private void moveBack() {

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Interaction")
                .setAction("Exiting App or Tried to")
                .build());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs.getBoolean("passOnExit", false) ) {
            GetPassword("dobackbutton");
        } else
            moveTaskToBack(true);
    }

    @Override
    public void onBackPressed() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When disableBackExit is set, back does nothing at all, because super is never called.
        boolean backexit = prefs.getBoolean("disableBackExit", false);
        String backvalue = prefs.getString("backButtonBehaviour", "twice");

        if(!backexit) {
            if (backvalue.equals("once"))
                moveBack();

            // Example: a press at 5000 ms shows the toast; a press at 5600 ms passes 6000 > 5600
            // and exits. The timestamp is updated on every press, whether or not it exits.
            if (backvalue.equals("twice")) {
                if (back_pressed + 1000 > System.currentTimeMillis())
                    moveBack();
                else
                    Toast.makeText(getBaseContext(), R.string.Main_PressOnceAgain, Toast.LENGTH_SHORT).show();
                back_pressed = System.currentTimeMillis();
            }

            // "long" is handled in onKeyLongPress instead.
            if (backvalue.equals("long")) {
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        contextOfApp = getApplicationContext();
        // Connectivity is only logged here; NoResults checks it again when needed.
        ConnectivityManager cm = (ConnectivityManager) contextOfApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        Log.w("Connected to Internet?:",String.valueOf(isConnected));

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // get theme from prefs and set it
        Log.w("YT MainActivity", "onResume set theme");
        pf = new PrefHelper(contextOfApp);
        themeInt = pf.getPrefTheme();
        // The theme must be set before setContentView so that the inflated views use it.
        setTheme(themeInt);

        setContentView(R.layout.activity_main);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        channelsTab = actionBar.newTab().setText(R.string.Channels);
        playlistsTab = actionBar.newTab().setText(R.string.Playlists);
        videosTab = actionBar.newTab().setText(R.string.Videos);

        channelsTab.setTabListener(new TabListener(fchannels));
        playlistsTab.setTabListener(new TabListener(fplaylists));
        videosTab.setTabListener(new TabListener(fvideos));

        actionBar.addTab(channelsTab);
        actionBar.addTab(playlistsTab);
        actionBar.addTab(videosTab);

        // Clears ViewConfiguration's private sHasPermanentMenuKey by reflection, so the overflow
        // menu shows in the action bar even on devices with a hardware menu key; any failure is
        // ignored.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return true;
    }

    @Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default here is "once", which never equals "long", so only an explicit "long"
        // setting exits on a long press.
        String backvalue = prefs.getString("backButtonBehaviour", "once");

        if (keyCode == KeyEvent.KEYCODE_BACK && backvalue.equals("long")) {
            moveBack();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    public boolean InternetCheck() {
        ConnectivityManager cm = (ConnectivityManager) contextOfApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }

    /**
     * Always shows the can't-display toast, and also the no-internet toast when there is no active
     * connection.
     */
    public void NoResults() {
        String resultsText = getString(R.string.Main_CantDisplay);
        String netCheck = getString(R.string.Main_NoInternet);

        int duration = Toast.LENGTH_SHORT;

        Toast candisplay = Toast.makeText(contextOfApp, resultsText, duration);
        Toast noInternet = Toast.makeText(contextOfApp, netCheck, duration);

        candisplay.show();

        if (!InternetCheck())
            noInternet.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Settings and preferences go through the password check before they open.
                GetPassword("dosettings");

                return true;
            case R.id.preferences:
                GetPassword("doprefs");

                return true;
            case R.id.privacy:
                intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://app-privacy.example/"));
                startActivity(intent);

                return true;
            case R.id.exit:
                moveBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mTracker.setScreenName("Main");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // restart if the theme in prefs has changed
        if(pf.getPrefTheme() != themeInt) {
            Log.w("YT MainActivity", "onResume set theme, restarting app");
            finish();
            startActivity(getIntent());
        }
    }

    public void GetPassword(final String action) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String pstring = prefs.getString("hashedPassword", "NULL");

        // "NULL" is the default returned when no password is stored, so the action runs at once. A
        // wrong password closes the dialog without running it.
        if (pstring.equals("NULL"))
            chooseintent(action);
        else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.EnterPassword);

            // Set up the input
            final EditText input = new EditText(this);
            // Specify the type of input expected;
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    m_Text = input.getText().toString();

                    // Hashed the same way HashedEditTextPreference stores its value, with SHA-1
                    // over UTF-8, as lower-case hex.
                    String hash = Hashing.sha1().hashString(m_Text, Charsets.UTF_8).toString();

                    if (hash.equals(pstring))
                        chooseintent(action);
                }
            });

            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // The dialog is built before the editor listener so that the Done handler can dismiss
            // it.
            final AlertDialog dialog = builder.create();
            // submit the password when the keyboard's "Done" action is pressed
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        m_Text = input.getText().toString();

                        String hash = Hashing.sha1().hashString(m_Text, Charsets.UTF_8).toString();

                        if (hash.equals(pstring))
                            chooseintent(action);
                        dialog.dismiss();
                        handled = true;
                    }
                    return handled;
                }

            });
            dialog.show();
        }
    }
}
