/*
 * Shows a scrolling list of audio tracks with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives playback by binding to AudioService and sending it intents. The
 * playlist is either built directly from resource arrays in onCreate or, when
 * Playlist.isExpandable says so, loaded or expanded by the Audio357277_PlaylistManager service,
 * whose local broadcasts hand the result back through that manager's static current-playlist slot.
 * onStart binds the player service and registers three local broadcast receivers, and onStop
 * undoes all of it, so service and manager updates reach the screen only while it is started.
 * Shuffle and repeat modes live in a named preferences file, and each row's context menu offers
 * track info, sharing and setting the track as a ringtone, notification or alarm sound after a
 * write-settings and storage permission flow.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu callback for AudioListAdapter, which refreshList constructs with this activity in
 * those roles.
 */
public class Audio357277 extends
        AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator {

    /**
     * Platform line separator, placed twice between the item title and the stream title and once
     * between the lines of listener statistics in showTrackInfo.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentNavigationHelper parentChecker = new AndromoActivity.ParentNavigationHelper();
    /**
     * Toolbar swatch color, replaced only when onToolbarSwatchReady receives a primary color other
     * than -1, and then painted as the background of the music controls bar.
     */
    private int swatchColor = 0x00000000;
    private static boolean transitionsEnabled = true;
    /**
     * Obtained at the start of onCreate because onStart and onStop register and unregister all
     * three receivers below through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers one only when
     * its field is null, and onStop unregisters it and nulls the field, so repeated start and stop
     * cycles never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Root view of the track-info dialog, inflated when onCreateDialog builds DIALOG_TRACK_INFO;
     * onPrepareDialog fills its fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView = null;
    /**
     * String resource id of the app name used as the fallback share text; -1 until onCreate fills
     * it from AppInfo.
     */
    int shareSourceId = -1;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel clears it; it is saved
     * and restored so the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * Text of the info dialog. showTrackInfo sets all six fields, onPrepareDialog hides each
     * artist, album, year, stats or description section whose text is null or empty, and all six
     * go into the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up behind the progress dialog; saved as the
     * "GettingTrackInfo" parcelable, and when restored in onCreate it can make the playlist load
     * run with a zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll offset of the description scroll view, saved while the dialog shows and
     * reapplied by a posted scrollTo; showTrackInfo resets it to 0 so new info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The sound action (1, 2 or 3) and row waiting on a permission round trip, or -1 when none;
     * they carry the request across the settings screen and the system permission prompt, and
     * every outcome resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs opened with showDialog: the info display and the indeterminate
     * progress dialog shown while info loads.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Playlist shown in the list. After the service connects it may be replaced by the service's
     * own instance when isSame says both describe the same playlist, so both then share one
     * object.
     */
    private Playlist playlist;
    /**
     * Row index from the "AutoPlayTrack" launch extra, or -1. The first of refreshList and
     * onServiceConnected to run with both a playlist and a connected service plays it if the
     * service is idle and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come with fromNotification set; it asks for track 0
     * to start once the service and playlist are both ready, and is cleared at the first such
     * check.
     */
    private boolean autoPlayPending;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption allowed and drops
     * the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Cache service reference set by cacheConnection; while it is null, the download and delete
     * menu actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Metadata lookup in flight for the progress dialog; cancelling that dialog or destroying the
     * activity cancels it, and every result path clears it.
     */
    MetadataTask pendingTask;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * then expands the item, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu action is kept; set whenever the playlist is expandable, since only
     * expandable playlists are refreshed through the manager.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for the track types and files; gates refreshing, saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the instance is handed over across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    private AudioCacheControl cacheCallback;
    /**
     * URI of the last live stream whose info lookup failed; the next lookup of the same URI skips
     * the task and shows an empty result. Volatile makes a write from the load callback, on
     * whatever thread it runs, visible to the next read.
     */
    volatile String lastBad7Html;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message updates the same toast
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next icons, the title and time texts, and mode
     * indicators that are on; recomputed by applyToolbarColor.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for mode indicators that are off; derived from activeColor by applyToolbarColor.
     */
    private int inactiveColor = 0xdfffffff;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls and list, restores dialog and title state, reads the auto-play extras and
     * then either builds the playlist at once or asks the playlist manager for it; the player
     * service itself is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio357277_activity_title);

        //
        // Set up our music controls
        //

        ViewStub controls = findViewById(R.id.music_controls);
        // The stub may be absent from the layout. With View.NO_ID the inflated root keeps the
        // id from its own layout.
        if(controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            // If inflation yields no view the stub is hidden so it takes no space.
            if(controlsView == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        //
        // Set up our control buttons
        //

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        // Every control button reports to onClick, which tells them apart by view id.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Set up our recycler view
        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never alter its own size, so
        // notifyDataSetChanged does not relayout the list container.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; a value already set is kept.
        if(Audio357277.this.shareSourceId == -1)
        {
            Audio357277.this.shareSourceId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when a track-info lookup was pending at save time; together with
        // showingTrackInfo it makes the playlist load below pass a zero maximum age instead of one
        // day.
        boolean hasInfoToShow = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                hasInfoToShow = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is restored through setTrackTitle so the view shows it and statusText
            // holds it for the no-track comparisons made later.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a cold launch without the fromNotification extra gives true, so track 0 starts
        // once the service is ready and idle; a launch with fromNotification true, or a recreation
        // after rotation, gives false, so current playback is left alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here and only the refresh flags and progress state
        // are set up.
        if(!Audio357277_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357277_track_types, R.array.Audio357277_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                boolean emergencyLoad = showingTrackInfo || hasInfoToShow;
                // Example: a normal start passes TimeUnit.DAYS.toMillis(1), 86,400,000 ms, as the
                // maximum age; when a track-info dialog is showing or pending it passes 0. The
                // outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(emergencyLoad ? 0L : TimeUnit.DAYS.toMillis(1));
            }
            else
            {
                // A plain playlist is built synchronously from the file, title, description and
                // type arrays with the saved shuffle and repeat modes, so the list can be filled
                // at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheFile = "Audio357277/playlist_826143_495624_357277";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio357277_track_files,
                                      R.array.Audio357277_track_titles,
                                      R.array.Audio357277_track_descriptions,
                                      R.array.Audio357277_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();

                // refreshList also runs the launch auto-play logic, which waits for
                // onServiceConnected if the service is not yet connected.
                refreshList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy the flags are computed here; on
            // recreation they already came from the saved bundle.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio357277_track_types,
                        R.array.Audio357277_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Progress is shown only for an expansion; a load in progress gets no spinner.
            if(Audio357277_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Loads the content ad into contentAdLayout again after the base class's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Receives the toolbar palette colors; a primaryColor of -1 means none and leaves the control
     * bar background unchanged, while textColor always goes through applyToolbarColor, where -1
     * again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        if(primaryColor != -1)
        {
            swatchColor = primaryColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Sets activeColor, derives inactiveColor from it, then tints each control the layout
     * contains. When color is -1 and no toolbar theme is found, activeColor keeps its previous
     * value. The shuffle and repeat indicators get the inactive tint here and are retinted by mode
     * in updateShuffleIcon and updateRepeatIcon.
     */
    private void applyToolbarColor(int color)
    {
        if(color == -1)
        {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                color = ThemeUtils.getToolbarTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // Without a toolbar theme the inactive tint equals the active one.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        ImageView playView = findViewById(R.id.play);
        if(playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if(pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if(titleView != null)
        {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = findViewById(R.id.time_current);
        if(currentView != null)
        {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if(prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if(nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = findViewById(R.id.time_total);
        if(totalView != null)
        {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Lowercases the type name and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio357277_activity_title);
    }

    /**
     * Whether the up button can reach a parent screen, decided by the shared helper for the
     * "material" style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Builds the options menu: share is pinned to the action bar or removed, and refresh is kept
     * only when needRefreshAction is set. Keeping refreshMenuItem lets showRefreshProgress expand
     * its action view later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareOptionEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            // A progress request made before this menu existed is replayed now that the item is
            // known.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each menu display, so the checked shuffle and repeat entries always mirror the
     * stored modes. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if(shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleModeMenuItem != null)
                {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if(repeatSubMenu != null)
            {
                // Off stays checked if the stored mode matches no case below.
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch(repeatMode)
                {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatModeId);
                if(repeatModeMenuItem != null)
                {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items not marked handled are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
            {
                // The service field is copied to a local so the null check and its use see the
                // same reference.
                AudioService audioService = this.audioService;
                if(audioService != null)
                {
                    // The stop action name and the service class are both taken from the bound
                    // service, so the intent reaches that running service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                // The current row is looked up only when the service is playing this playlist; the
                // short-circuit also ensures audioService is non-null before hasTrack is called.
                // Otherwise, or when indexOf returns -1, a toast says there is no current track.
                int currentRow = isPlayingCurrentPlaylist() && audioService.hasTrack() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
                if(currentRow >= 0)
                {
                    layoutManager.scrollToPosition(currentRow);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            // Share text priority: the service's now-playing text unless it is the no-track
            // string, followed by the item's URI for web links; otherwise the description of the
            // playlist's current item; otherwise the app name. Example: now-playing "Song A" on a
            // web link gives listening_to("Song A"), a space, then the URI.
            case R.id.share:
            {
                String sendText = "";

                if(audioService != null && audioService.hasTrack())
                {
                    String titleLine = audioService.getNowPlayingText();
                    if(titleLine != null && titleLine.length() > 0 && !titleLine.equals(getString(R.string.no_track)))
                    {
                        sendText = getString(R.string.listening_to, titleLine);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isWebLink())
                    {
                        if(sendText.length() > 0)
                        {
                            sendText += " ";
                        }
                        sendText += audioItem.uri;
                    }
                }
                else if(playlist != null)
                {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if(currentTrackIndex != -1)
                    {
                        sendText = describeTrack(playlist.getCurrentItem());
                    }
                }

                if(sendText.length() == 0)
                {
                    sendText = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        if(!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's player state name
     * and current index, in this activity's private preferences. commit writes synchronously, so
     * the values are stored before onPause returns or the refresh request is sent.
     */
    private void saveListPosition()
    {
        LinearLayoutManager layoutManager = this.layoutManager;

        if(layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the dialog and title state under the same keys onCreate reads back. The scroll offset
     * is written only while the info dialog is showing, so otherwise onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollViewView != null)
            {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position is saved on every pause so refreshList can restore it later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache reconciliation, unbinds the player service and unregisters the receivers. Clearing the
     * cached seek bar and title view makes them be looked up again after the next start, and the
     * null title view makes updatePlaybackUi refresh the title from the service.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio357277_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStartRequested is set whenever bindService is called, so it keeps unbindService
        // from running for a connection that was never bound.
        if(serviceStartRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The metadata task is cancelled before the base teardown, and the item and service references
     * are dropped.
     */
    @Override
    protected void onDestroy()
    {
        MetadataTask pendingTask = this.pendingTask;
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            this.pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE, which creates the service when it is not running,
     * then registers the three receivers and draws the controls from whatever is known; until
     * onServiceConnected runs, updatePlaybackUi shows the idle state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        //
        // Start and Bind the AudioService
        //

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested only once per start; the flag stays set until onStop unbinds.
        if(!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;
            Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            // Only broadcasts with these five action names reach AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.dalrinor.ruthsahanayathebestsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            // SetRingtoneService reports success and failure with these two actions.
            IntentFilter filter = new IntentFilter("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls right away so the screen does not keep state from before the stop.
        updatePlaybackUi();
    }

    /**
     * After returning from the stopped state, an expandable playlist is refreshed from the
     * manager's last status: EXPANDED starts a new expansion and SAVED reloads the saved file with
     * a one-day maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio357277_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The same listener receives both buttons and must switch on which; the cancel listener covers
     * dismissal with the back button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending action and row, then asks the user to open the system screen that lets
     * this package modify system settings. OK opens it with request code 50 and onActivityResult
     * continues; any other button or a cancel drops the pending request.
     */
    private void requestWriteSettingsAndSet(final int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.dalrinor.ruthsahanayathebestsongs"));
                                Audio357277.this.startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * On return from the write-settings screen the stored request continues to the
     * storage-permission step when the permission is now held, and is dropped otherwise. Other
     * request codes are only passed on to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if(canWriteSettings())
                {
                    if(pendingPermissionType != -1 && pendingTrackIndex != -1)
                    {
                        requestStorageAndSetSound(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound, needing WRITE_EXTERNAL_STORAGE. With the permission held it
     * sets the sound at once and clears the pending state; otherwise the system prompt is
     * requested, after a rationale dialog when the platform asks for one, using the action type as
     * the request code so onRequestPermissionsResult can tell which sound to set. Example:
     * ACTION_SET_ALARM_SOUND requests with code 3.
     */
    private void requestStorageAndSetSound(final int type, final int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale's OK button requests the permission with the
                                // stored action as request code.
                                ActivityCompat.requestPermissions(Audio357277.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // request the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Maps the menu action to the RingtoneManager sound type.
        switch(type)
        {
            case ACTION_SET_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case ACTION_SET_NOTIFICATION_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ACTION_SET_ALARM_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1 to 3 are the sound actions used in requestStorageAndSetSound; the row comes
     * from pendingTrackIndex. An empty grantResults, as when the prompt is interrupted, counts as
     * denied. Pending state is cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case ACTION_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case ACTION_SET_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ACTION_SET_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, with onPrepareDialog
     * run before each show. Both the info dialog's OK button and a cancel clear showingTrackInfo.
     * Cancelling the progress dialog cancels the lookup task and removes the dialog so the next
     * request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent, since the dialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Before each show, fills the info dialog from the trackInfo fields or, for the progress
     * dialog, starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        ScrollView scrollView;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while it is meant to be shown and its view
                // exists.
                if(!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                textView = trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    // A null or empty title shows the no-title string.
                    if(trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Each optional section is a heading, a divider line and a text view, shown
                // together when the value has text and hidden together when it is null or empty;
                // the album, year, stats and description blocks below repeat this pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the current message, once the newly set description has been laid out.
                        scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            final ScrollView scrollViewFinal = scrollView;
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollViewFinal.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Picks the lookup by item kind. Live streams use LiveStreamInfoTask unless the URI is
            // the last one that failed, in which case an empty result is shown at once. Assets use
            // AssetInfoTask on a file descriptor and other items RemoteInfoTask on the URI. Each
            // path ends either in showTrackInfo or in removing the progress dialog.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem pendingItem = this.pendingItem;
                if(pendingItem != null)
                {
                    if(pendingItem.type.isLiveStream())
                    {
                        if(differsFromLastBadHtml(pendingItem.uri))
                        {
                            this.pendingItem = pendingItem;

                            LiveStreamInfoTask infoTask = new LiveStreamInfoTask(new LoadResultCallback()
                            {
                                @Override
                                public void onLoadResult(int statusCode, final LoadResult loadResult)
                                {
                                    // A failed live-stream lookup removes the progress dialog
                                    // through the handler, which runs it on the main thread
                                    // whatever thread delivers the callback, and records the URI
                                    // in lastBad7Html.
                                    if(statusCode == LoadResultCallback.STATUS_SUCCEEDED)
                                    {
                                        showTrackInfo(pendingItem, loadResult);
                                    }
                                    else
                                    {
                                        Audio357277.this.pendingTask = null;
                                        Audio357277.this.pendingItem = null;
                                        if(handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                                }
                                            });
                                        }

                                        lastBad7Html = pendingItem.uri;
                                    }
                                }
                            });

                            pendingTask = infoTask;
                            infoTask.execute(new String[]{pendingItem.uri});
                        }
                        else
                        {
                            showTrackInfo(pendingItem, LoadResult.empty());
                        }
                    }
                    else
                    {
                        this.pendingItem = pendingItem;

                        LoadResultCallback resultCallback = new LoadResultCallback()
                        {
                            @Override
                            public void onLoadResult(int statusCode, final LoadResult loadResult)
                            {
                                switch(statusCode)
                                {
                                    // Success and cancellation both show the dialog with whatever
                                    // the load result holds; any other status only removes the
                                    // progress dialog.
                                    case LoadResultCallback.STATUS_SUCCEEDED:
                                    case LoadResultCallback.STATUS_CANCELLED:
                                        showTrackInfo(pendingItem, loadResult);
                                        break;

                                    default:
                                        Audio357277.this.pendingTask = null;
                                        Audio357277.this.pendingItem = null;
                                        if(handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                                }
                                            });
                                        }
                                        break;
                                }
                            }
                        };

                        // Asset items are read from the APK's assets through an
                        // AssetFileDescriptor rather than a URI.
                        if(pendingItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(resultCallback);
                            pendingTask = assetTask;

                            try
                            {
                                // Assets are read relative to the playlist folder when it is set.
                                // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String assetPath = pendingItem.uri;
                                String audioFolder = playlist.folder;
                                if(audioFolder != null && !"".equals(audioFolder))
                                {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                            catch(IOException e)
                            {
                                // When the asset cannot be opened the dialog still appears, with
                                // the item's title and description and no stream statistics.
                                e.printStackTrace();
                                pendingTask = null;
                                this.pendingItem = null;
                                if(handler != null)
                                {
                                    final AudioItem audioItem = pendingItem;
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(audioItem, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Non-asset items are looked up from their URI by RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(resultCallback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to load, so the progress dialog is
                    // removed.
                    if(handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
        }
    }

    /** Drops the track-info lookup in progress. */
    void resetTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /** Shows the track-info fields in the dialog, when it is up. */
    void setTrackInfoText()
    {
        if(showingTrackInfo && trackInfoView != null)
        {
            // showDialog reruns onPrepareDialog, which refills the sections from the current
            // trackInfo fields.
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** New track info is shown from the top of the dialog. */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    private boolean differsFromLastBadHtml(String trackUri)
    {
        // Example: a null URI gives false, as does the URI stored in lastBad7Html; any other URI
        // gives true.
        return trackUri != null && !trackUri.equals(lastBad7Html);
    }

    /**
     * Null or empty text shows nothing; the toast is created on first use.
     */
    private void showToast(String displayText)
    {
        if(displayText != null && displayText.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(displayText);
                toast.show();
            }
        }
    }

    /**
     * The view is found once and cached; if the layout lacks the id the text is dropped.
     */
    private void setTotalTimeText(String timeText)
    {
        if(totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no-track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, updates the icon and stores the
     * mode name under "REPEAT_MODE" in the app preferences. The toast appears only when text is
     * given; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        final AudioService audioService = this.audioService;
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        Playlist playlist = this.playlist;
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Enum valueOf throws IllegalArgumentException
     * for a name that matches no constant. The playlist, service and OFF fallbacks below are
     * reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAppPreferences();
        if(preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null)
        {
            final Playlist playlist = this.playlist;
            if(playlist != null)
            {
                return playlist.repeatMode;
            }

            final AudioService audioService = this.audioService;
            if(audioService != null)
            {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            int color;

            // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the active tint.
            switch(repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same scheme as the repeat mode, under "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAppPreferences();
        if(preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null)
        {
            final Playlist playlist = this.playlist;
            if(playlist != null)
            {
                return playlist.shuffleMode;
            }

            final AudioService audioService = this.audioService;
            if(audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, since they can be
     * different objects. The local playlist is shuffled when SHUFFLE is chosen; the service's is
     * shuffled too unless there is no local playlist to compare with is false and hasSameOrder
     * reports that it already matches the local order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        Playlist playlist = this.playlist;
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        final AudioService audioService = this.audioService;
        playlist = audioService != null ? audioService.getPlaylist() : null;
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist)))
            {
                playlist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAppPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            int color;

            // In SHUFFLE mode the current drawable is kept and only tinted active; other modes
            // reset it to the shuffle icon in the inactive tint.
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An expander with
     * the saved modes is built and placed in the manager's static current-playlist slot before the
     * intent starts it; the intent names the four arrays, the JSON file and a request to save
     * after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR while the refresh
     * progress shows.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357277_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheFile = "Audio357277/playlist_826143_495624_357277";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio357277_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357277_track_files);
        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357277_track_titles);
        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357277_track_descriptions);
        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357277_track_types);
        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILENAME", "Audio357277_playlist.json");
        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing the given maximum age in
     * milliseconds; PLAYLIST_LOADED delivers the playlist and PLAYLIST_NOT_LOADED makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maximumAgeMilliseconds)
    {
        Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.action.LOAD", null, this, Audio357277_PlaylistManager.class);
        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILENAME", "Audio357277_playlist.json");
        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMilliseconds);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll row and then handles pending auto-play. Auto-play starts only when the service is
     * stopped, or paused on a different playlist, since && binds tighter than ||. Example:
     * AutoPlayTrack 3 with a stopped service plays row 3; with the service paused on this same
     * playlist nothing starts, but the request is still cleared.
     */
    private void refreshList()
    {
        RecyclerView recyclerView = this.recyclerView;
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357277));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            LinearLayoutManager layoutManager = this.layoutManager;
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if(playlist != null)
        {
            final AudioService audioService = this.audioService;
            if(audioService != null)
            {
                if(autoPlayTrack >= 0)
                {
                    boolean playingSamePlaylist = playlist.isSame(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !playingSamePlaylist)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if(autoPlayPending)
                {
                    boolean playingSamePlaylist = playlist.isSame(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !playingSamePlaylist)
                    {
                        playTrackAt(0);
                    }
                }
                // Without a connected service both requests stay pending for onServiceConnected.
                autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, since the
     * intent itself names only the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.action.SAVE", null, this, Audio357277_PlaylistManager.class);
        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILENAME", "Audio357277_playlist.json");
        Audio357277_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
   }

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        boolean startOnProgressVisible = true;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startOnProgressVisible = false;
        }
        startProgressWhenReady = startOnProgressVisible;
    }

    /**
     * Collapses the refresh action view and forgets any remembered request.
     */
    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio; when TelephonyManager is unavailable
     * the device is assumed to have one.
     */
    private boolean hasPhoneHardware()
    {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null)
        {
            int phoneType = tm.getPhoneType();
            if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.dalrinor.ruthsahanayathebestsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if(trackIndex < 0)
        {
            return;
        }

        playTrackAt(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the action constant and its item id is the row index, which is how
     * onContextItemSelected recovers both. Track info needs a non-null item, and the ringtone
     * entry appears only on devices with phone hardware.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(TRACK_INFO_OPTION, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneMenuEnabled)
            {
                if(hasPhoneHardware())
                {
                    contextMenu.add(ACTION_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if(notificationMenuEnabled)
            {
                contextMenu.add(ACTION_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmMenuEnabled)
            {
                contextMenu.add(ACTION_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareMenuEnabled)
            {
                contextMenu.add(ACTION_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id. Track info stores the
     * item and opens the progress dialog, whose onPrepareDialog starts the lookup. Sound actions
     * go through the write-settings step first when that permission is missing, then the storage
     * step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();

        if(trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if(groupId == TRACK_INFO_OPTION)
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if(audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        switch(groupId)
        {
            case ACTION_SET_RINGTONE:
            {
                if(ringtoneMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStorageAndSetSound(ACTION_SET_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(ACTION_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            }

            case ACTION_SET_NOTIFICATION_SOUND:
            {
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStorageAndSetSound(ACTION_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(ACTION_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            }

            case ACTION_SET_ALARM_SOUND:
            {
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStorageAndSetSound(ACTION_SET_ALARM_SOUND, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(ACTION_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            }

            case ACTION_SHARE:
            {
                // Share builds the text from describeTrack, falling back to the app name, and
                // shows an error toast when the row or playlist is missing.
                if(shareMenuEnabled)
                {
                    Intent sendIntent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null)
                        {
                            String sendText = describeTrack(audioItem);
                            if(sendText.length() == 0)
                            {
                                sendText = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Downloads a cacheable, non-live track and plays it afterwards. The play intent is
            // wrapped in a PendingIntent with a fresh request code from IdGenerator, since
            // PendingIntents that differ only in extras would otherwise resolve to the same one.
            // It carries the row, player type, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the playlist file.
            case ACTION_CACHE_AND_PLAY:
            {
                if(this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.dalrinor.ruthsahanayathebestsongs.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TRACK_INDEX", trackIndex);
                        autoplayIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYER_TYPE", 0);
                        if(playlist != null)
                        {
                            autoplayIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoplayIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio357277_PlaylistManager.getActionPrefix());

                        if(title != null && !title.isEmpty())
                        {
                            autoplayIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio357277_PlaylistManager.createLoadIntent(this, "Audio357277_playlist.json");
                        autoplayIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, autoplayIntent, 0);
                        if(pendingIntent != null)
                        {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts AudioCacheService.
                            if(cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Queues a download without playback, directly or through a DOWNLOAD intent with
            // AUTOPLAY false; live streams and uncacheable items are skipped.
            case ACTION_DOWNLOAD_TRACK:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case ACTION_CANCEL_DOWNLOAD:
            {
                if(playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case ACTION_PLAY_SELECTED_TRACK:
            case ACTION_PLAY_SELECTED_TRACK_2:
            {
                playTrackAt(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case ACTION_PAUSE_SELECTED_TRACK:
            {
                if(audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                {
                    audioService.flags = 0;
                    audioService.setPlaylistDirty(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case ACTION_STOP_SELECTED_TRACK:
            {
                if(audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                {
                    audioService.flags = 0;
                    audioService.setPlaylistDirty(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // If the row is the service's current track it is rewound to 0 and its stored progress
            // reset; otherwise only the stored progress is reset, which needs the cache service.
            // The rows are redrawn only when something changed.
            case ACTION_RESTART_SELECTED_TRACK:
            {
                if(audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if(playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                    {
                        audioService.flags = 0;
                        audioService.setPlaylistDirty(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }

                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file directly or through a DELETE intent to AudioCacheService.
            case ACTION_DELETE_DOWNLOAD:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the share line: title, then artist, album and year in brackets joined by ", ", then a
     * web link's URI. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with no
     * title the URI alone is used. The result always goes through the listening_to string.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String itemText = "";
        if(audioItem != null)
        {
            String trackTitle = audioItem.title;
            if(trackTitle != null && trackTitle.length() > 0)
            {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                boolean hasLabels = hasArtist || hasAlbum || hasYear;

                if(hasLabels)
                {
                    trackTitle += " (";
                    if(hasArtist)
                    {
                        trackTitle += audioItem.artist;
                        if(hasAlbum)
                        {
                            trackTitle += ", " + audioItem.album;
                        }
                        if(hasYear)
                        {
                            trackTitle += ", " + audioItem.year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        trackTitle += audioItem.album;
                        if(hasYear)
                        {
                            trackTitle += ", " + audioItem.year;
                        }
                    }
                    else if(hasYear)
                    {
                        trackTitle += audioItem.year;
                    }

                    trackTitle += ")";
                }

                itemText = trackTitle;

                if(audioItem.isWebLink())
                {
                    if(itemText.length() > 0)
                    {
                        itemText += " ";
                    }
                    itemText += audioItem.uri;
                }
            }
            else
            {
                String assetPath = audioItem.uri;
                if(assetPath != null && assetPath.length() > 0)
                {
                    itemText = audioItem.uri;
                }
            }
        }

        itemText = getString(R.string.listening_to, itemText);
        return itemText;
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams cannot be set, and
     * a ringtone is refused on devices without phone hardware; otherwise SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Playlist playlist = this.playlist;
            if(playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types passed by setTrackAsSound are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        int stringId;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Clears the pending lookup, then on the main thread removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog. Artist, album and year are blanked so those
     * sections hide. With a result other than LoadResult.empty(), the title becomes the item
     * title, two line breaks and the stream title: "Radio" and "Song X" give "Radio", a blank
     * line, "Song X"; an empty stream title leaves just the item title.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult)
    {
        pendingTask = null;
        pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast = "";
                    if(loadResult != null && loadResult != LoadResult.empty())
                    {
                        trackInfoTitle = loadResult.getStreamTitle();
                        if(trackInfoTitle.length() > 0)
                        {
                            trackInfoTitle = audioItem.title + LINE_SEP + LINE_SEP + trackInfoTitle;
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Stream statistics, one per line: online when streamStatus is non-zero,
                        // then current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(loadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                LINE_SEP + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) +
                                LINE_SEP + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) +
                                LINE_SEP + getString(R.string.metadata_max_listeners, loadResult.maxListeners) +
                                LINE_SEP + getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Routes control-button clicks by view id. Play hands the local playlist to the service and
     * plays its current index, or 0 without a playlist. Previous and next go through the service
     * when it plays this playlist; otherwise they only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }

        int viewId = view.getId();
        if(viewId == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.flags = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if(viewId == R.id.pause)
        {
            if(audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if(viewId == R.id.stop)
        {
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if(viewId == R.id.prev)
        {
            if(isPlayingCurrentPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(viewId == R.id.next)
        {
            if(isPlayingCurrentPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if(playlist != null)
            {
                playlist.advance(Playlist.TriggerType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change with a toast.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            switch(repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that row and the
     * service is known. The cached title view is dropped so updatePlaybackUi replaces the title
     * with the service's now-playing text. If the service is not bound, the play intent is also
     * used to bind it.
     */
    private void playTrackAt(int trackIndex)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if(audioItem != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.flags = 0;
                audioService.setPlaylistDirty(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                trackTitleView = null;

                if(!serviceBound)
                {
                    serviceStartRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track.
     * Both callers assign the playlist field first, so playlist and newPlaylist are the same
     * object here. If the service's playlist neither matches nor isSame as the new one, the
     * service is playing something else and is left untouched.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        if(audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist audioServicePlaylist = audioService.getPlaylist();
        if(audioServicePlaylist != null)
        {
            Playlist.resetComparison();

            if(!audioServicePlaylist.matches(playlist))
            {
                if(!audioServicePlaylist.isSame(newPlaylist))
                {
                    return;
                }

                // Keeps the service playlist's current index if its item there is still the
                // service's current item; otherwise it searches the new playlist for that item,
                // first as an item and then by URI. Example: a current track that indexOf finds at
                // row 5 of the new playlist makes row 5 current.
                int currentIndex = audioServicePlaylist.getCurrentIndex();

                if(currentIndex == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                {
                    currentIndex = -1;

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if(currentIndex == -1)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                    }
                }

                if(newPlaylist.isValidIndex(currentIndex))
                {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // The new playlist takes over the service's player state.
            newPlaylist.playerState = audioService.getPlayerState();
        }

        // Start using the new playlist
        audioService.setPlaylist(newPlaylist);
        audioService.flags = 0;
    }

    /**
     * True only with a connected service whose playlist isSame as this screen's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Draws the control bar from the service. When the service is missing or playing another
     * playlist, everything is reset to the idle state and the rows are redrawn. Otherwise the seek
     * bar range, position and times come from the service, the title is replaced only when no
     * title view is cached or it shows the no-track text, and progressUpdater is scheduled one
     * second ahead while playing.
     */
    private void updatePlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if(audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeText;
                int currentTime = audioService.getCurrentPosition();
                // -1 from the service means no position and shows 0:00; the duration below follows
                // the same rule.
                if(currentTime != -1)
                {
                    seekBar.setProgress(currentTime);
                    timeText = TimeFormatter.format(currentTime);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                int totalTime = audioService.getDuration();
                if(totalTime != -1)
                {
                    timeText = TimeFormatter.format(totalTime);
                }
                else
                {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);

                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener replaces the previous one each call. Only user drags seek, and only
            // when the service is playing this playlist; the time label follows the drag either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    if(fromUser && audioService != null)
                    {
                        if(isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stops the blinker and leaves the time visible; nothing happens while the time view has not
     * been looked up.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time display while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and time once and reschedules itself one second later as long as the
     * service reports playing, so it ends by itself at pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int currentTime = audioService.getCurrentPosition();
                    if(currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio357277.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The requested state is combined with whether the service plays this playlist, so playback of
     * another playlist shows the play button. Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying &= isPlayingCurrentPlaylist();

        if(playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Background pass that brings each row's cache record in line with the files on disk and the
     * service's playback. The activity field must be set before execution. doInBackground returns
     * true when any record was changed, and onPostExecute then redraws the rows unless the task
     * was cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio357277 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            Playlist playlist = activity.playlist;

            if(playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With a service, the pass also corrects playing and streaming markers; without
                // one it only checks files.
                if(activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current track so that no row counts as current.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            // Cache records are keyed by the item URI.
                            if(activity.cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A marked record whose file is gone loses its downloaded mark.
                                // fileExists is also false whenever caching is disabled, so a
                                // disabled cache clears every mark on the next pass.
                                if(cacheItem.marked)
                                {
                                    String cachedPath = cacheItem.cachePath;
                                    boolean fileExists = cacheEnabled && activity.cacheService != null &&
                                            cachedPath != null && cachedPath.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cachedPath)).exists();

                                    if(!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(key, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    // An unmarked DOWNLOADED record is marked again when its file
                                    // exists or reset to NONE when it does not; either way a
                                    // change is reported.
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        String cachedPath = cacheItem.cachePath;
                                        boolean fileExists = cacheEnabled && activity.cacheService != null &&
                                                cachedPath != null && cachedPath.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cachedPath)).exists();
                                        if (fileExists)
                                        {
                                            activity.cacheService.setDownloaded(key, true);
                                        } else
                                        {
                                            activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // handed to the cache service again.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if(!isCurrentPlaylist || !isCurrentTrack)
                                    {
                                        state = CacheItem.CacheState.STOPPED;
                                        activity.cacheService.setStatus(key, state);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if(isCurrentPlaylist && isCurrentTrack)
                            {
                                CacheItem.CacheState nextState = null;
                                if(activity.audioService.isPlaying())
                                {
                                    nextState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    nextState = CacheItem.CacheState.PAUSED;
                                }

                                if(nextState != null)
                                {
                                    activity.cacheService.setStatus(key, nextState);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; playing markers are left as they
                    // are.
                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String key = item.uri;
                            if(activity.cacheService.hasItem(key))
                            {
                                boolean changed = false;

                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if(cacheItem.marked)
                                {
                                    String cachedPath = cacheItem.cachePath;
                                    boolean fileExists = cacheEnabled && activity.cacheService != null &&
                                            cachedPath != null && cachedPath.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cachedPath)).exists();

                                    if(!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    String cachedPath = cacheItem.cachePath;
                                    boolean fileExists = cacheEnabled && activity.cacheService != null &&
                                            cachedPath != null && cachedPath.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cachedPath)).exists();

                                    if(fileExists)
                                    {
                                        activity.cacheService.setDownloaded(key, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                if(changed)
                                {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            // The result is the Boolean returned by doInBackground.
            Boolean result = (Boolean) resultObject;
            if(!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The first four gate the context menu entries and are checked both when the menu is built and
     * when an entry is chosen; shareOptionEnabled gates the share item of the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Which state the next blink sets: true makes the time visible.
     */
    private boolean blinkState = false;
    /**
     * Views cached on first lookup; onStop clears the seek bar and title view so they are found
     * again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Context menu group ids; onContextItemSelected dispatches on them, so they must stay
     * distinct. The three sound actions, 1 to 3, also serve as permission request codes.
     */
    private final static int TRACK_INFO_OPTION = 6;
    private final static int ACTION_SET_RINGTONE = 1;
    private final static int ACTION_SET_NOTIFICATION_SOUND = 2;
    private final static int ACTION_SET_ALARM_SOUND = 3;
    private final static int ACTION_SHARE = 4;
    private final static int ACTION_CACHE_AND_PLAY = 11;
    private final static int ACTION_DOWNLOAD_TRACK = 12;
    private final static int ACTION_CANCEL_DOWNLOAD = 13;
    private final static int ACTION_PLAY_SELECTED_TRACK = 14;
    private final static int ACTION_PLAY_SELECTED_TRACK_2 = 15;
    private final static int ACTION_PAUSE_SELECTED_TRACK = 16;
    private final static int ACTION_STOP_SELECTED_TRACK = 17;
    private final static int ACTION_RESTART_SELECTED_TRACK = 18;
    private final static int ACTION_DELETE_DOWNLOAD = 19;
    /**
     * Set whenever bindService is called and cleared by onStop's unbind; serviceBound is set in
     * onServiceConnected.
     */
    private boolean serviceStartRequested;
    private boolean serviceBound;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    //
    // AudioService variables and slots
    //

    private AudioService audioService;

    /**
     * On connect: draws the controls, starts the blinker when paused on this playlist, reconciles
     * playlists and runs any pending auto-play, then tints the mode icons from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if(blinker != null)
                {
                    blinker.start();
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service already holding a non-empty playlist keeps it; when isSame says it is
                // this one, the activity adopts the service's instance so both share it. A null or
                // empty service playlist receives this one.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if(playlist.isSame(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.flags = 0;
                        audioService.setPlaylistDirty(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.flags = 0;
                    audioService.setPlaylistDirty(false);
                }

                // As in refreshList, only a stopped service, or one paused on another playlist, is
                // started. An explicit AutoPlayTrack extra wins over the default auto-play of
                // track 0, and both flags are cleared so neither runs again.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSame(audioService.getPlaylist());
                if(autoPlayTrack >= 0)
                {
                    if(idle)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    if(idle)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Only the bound flag is cleared; the service reference is kept.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file and then calls mergeCache with this screen's own
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio357277_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;

            cacheCallback = null;
        }
    };

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //
    // Receiver for AudioService state change broadcasts
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's playlist, so playback
            // of another playlist leaves these controls alone.
            if(!isPlayingCurrentPlaylist())
            {
                return;
            }

            if("com.dalrinor.ruthsahanayathebestsongs.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.STATE");
                intent.getIntExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant.
                AudioService.PlayerState audioServiceState = AudioService.PlayerState.valueOf(stateName);

                switch(audioServiceState)
                {
                    // Preparing already shows the pause button and resets progress before audio
                    // starts.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    // Stopped resets the bar and clears the title to an empty string unless it
                    // shows the no-track text.
                    case Stopped:
                    {
                        if(seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Rows are redrawn after every state change so their playback indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.dalrinor.ruthsahanayathebestsongs.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // Position in milliseconds, 0 when the extra is missing.
                    int mseconds = intent.getIntExtra("com.dalrinor.ruthsahanayathebestsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(mseconds);
                    setCurrentTimeText(TimeFormatter.format(mseconds));
                }
                return;
            }

            if("com.dalrinor.ruthsahanayathebestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string. While the service is stopped,
                // new text is blanked unless the title currently shows the no-track string.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

                return;
            }

            if(!"com.dalrinor.ruthsahanayathebestsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalrinor.ruthsahanayathebestsongs.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title.
                String msg = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.ERROR_MESSAGE");
                if(msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the refresh action was removed from the menu.
     */
    private MenuItem refreshMenuItem;

    private int displayRotation = -1;

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the local one,
     * takes the stored modes and is handed to the service, and the list is refreshed. Only a
     * loaded playlist is saved back and only an expansion hides the refresh progress; a failed
     * load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares with the old
                // playlist; a service without a playlist counts as playing the same one.
                boolean playingSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio357277_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    savePlaylist();

                    // In that case the service gets the new instance even when
                    // applyPlaylistToService returned early.
                    if(playingSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.flags = 0;
                    }

                    updatePlaybackUi();

                    // Resumes the paused-time blink for the new playlist.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            if("com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if("com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio357277_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if(playingSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.flags = 0;
                    }
                }
                // Progress is hidden even when no playlist was delivered.
                hideRefreshProgress();
                return;
            }

            if(!"com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expansion error hides the refresh progress; load and save errors
                        // change nothing here.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
