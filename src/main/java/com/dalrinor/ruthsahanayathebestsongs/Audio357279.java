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
import android.text.format.DateUtils;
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

import com.dalrinor.ruthsahanayathebestsongs.CacheItem.CacheState;
import com.dalrinor.ruthsahanayathebestsongs.Playlist.RepeatMode;
import com.dalrinor.ruthsahanayathebestsongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the list adapter's row-click and context-menu callback and as the click listener for
 * every control button wired in onCreate, so all user input on this screen ends up in this class.
 */
public class Audio357279 extends AndromoActivity implements AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator,
        View.OnClickListener {
    /**
     * Starts at -1 and is filled in onCreate with the app name resource id; it feeds the
     * "listening to" fallback text when a share has nothing better to say.
     */
    int shareSourceId = -1;
    /**
     * One of the MY_PERMISSIONS_ codes waiting for a settings or permission result, or -1 when
     * nothing is pending; it is always set and cleared together with pendingTrackIndex.
     */
    private int pendingRequest = -1;
    /**
     * Playlist row that the pending ringtone, notification or alarm request applies to, or -1 when
     * nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Null until a playlist is built or loaded; most handlers check for null and show
     * error_no_playlist. After binding it may be the very same object the service holds.
     */
    private Playlist playlist;                      // current track list
    /**
     * Kept in step with the title view by setTrackTitle and saved under StatusText; comparing it
     * with the no_track string decides whether a new title may overwrite it.
     */
    private String statusText;                      // track title
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours start equal; applyThemeColors replaces them from the toolbar theme or from the
     * swatch text colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last primary colour from onToolbarSwatchReady, painted behind the player controls.
     */
    private int swatchColor;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives; onStart skips binding
     * while it is set and onStop unbinds only when it is set.
     */
    private boolean serviceStarting = false;
    /**
     * These four flags gate both building and handling of the matching context menu entries; all
     * start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action entirely.
     */
    private boolean shareOptionVisible = true;
    private boolean cacheBound;
    /**
     * Decides whether the options menu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean startProgress;
    /**
     * True when the track arrays describe a playlist that Audio357279_PlaylistManager must load or
     * expand rather than one built directly.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; cleared once auto-play has
     * been tried by either onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    /**
     * Visibility the blink runnable applies next; flipped each run.
     */
    private boolean blinkState = false;
    /**
     * Set when the activity is kept across a configuration change and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation captured at creation, or -1 when no display was available.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it takes precedence over
     * autoPlayPending's default of track 0.
     */
    private int autoPlayTrack = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    /**
     * Created with the activity, so runnables posted here run on the UI thread; metadata callbacks
     * use it to touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible, giving the paused-state
     * blink; stopBlinking stops it and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private static boolean initialized = true;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ParentNavigationHelper parentChecker = new AndromoActivity.ParentNavigationHelper();

    /**
     * Yields "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357279_activity_title);
    }

    /**
     * Dispatches control buttons by view id. Play, pause and stop are forwarded to the service as
     * start-service intents; prev and next move the service only when it is playing this playlist,
     * else they move the local current index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        // Hands the service this playlist first so the play action starts from the right list; the
        // index is the local current one, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.flags = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // With the service on this playlist the service changes track and a STATE_CHANGED
            // broadcast redraws the list; otherwise only the highlighted row moves, so the adapter
            // is told directly.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL marks this as a user skip, as opposed to an automatic advance at track
                // end.
                playlist.advance(Playlist.TriggerType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles from the saved preference, not from the playlist field, so the button always
            // flips what the indicator shows.
            ShuffleMode mode = getSavedShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Shows pause and hides play only when the caller reports playing and the service is on this
     * playlist; any other case shows play. Both buttons are looked up lazily because they live in
     * the inflated controls stub.
     */
    private void updatePlayButtons(boolean playing) {
        playing = (playing && isPlayingCurrent());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local index first so the list highlights the row even if nothing can be played.
     * Playback starts only when the adapter has an item there and the service reference exists.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.flags = 0;
            audioService.setPlaylistDirty(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached view makes refreshPlayerUi treat the title as unset and fetch
            // the new now-playing text.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI; when already bound the refresh happens now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Each entry uses the menu group id for the action and the item id for the row position, which
     * onContextItemSelected decodes back. An invalid row gets no menu at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item;
        if (playlist == null || !playlist.isValidIndex(position)) return;

        item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices that report a phone type.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            contextMenu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(MENU_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Context menu group ids; the item id of each entry carries the row position.
     */
    static final int MENU_INFO = 6;
    static final int MENU_RINGTONE = 1;
    static final int MENU_NOTIFICATION = 2;
    static final int MENU_ALARM = 3;
    static final int MENU_SHARE = 4;
    static final int MENU_DOWNLOAD = 11;
    static final int MENU_ENQUEUE = 12;
    static final int MENU_CANCEL = 13;
    static final int MENU_PLAY_OFFLINE = 14;
    static final int MENU_STREAM = 15;
    static final int MENU_PAUSE = 16;
    static final int MENU_STOP = 17;
    static final int MENU_RESET_PROGRESS = 18;
    static final int MENU_DELETE = 19;

    /**
     * Decodes a context entry as group id = action and item id = row. An item id of -1 or an
     * unknown group goes to super; a known group whose conditions fail breaks out and still
     * returns true, so the event counts as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        Intent intent = null;
        AudioItem audioItem;

        int itemGroupId = item.getGroupId();
        switch (itemGroupId) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // metadata fetch for pendingInfoItem.
            case MENU_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case MENU_RINGTONE:
                // With write-settings access the storage permission step runs next; without it the
                // user is sent to the system screen first and onActivityResult resumes the
                // request. The notification and alarm cases below follow the same path.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSaveTrack(MY_PERMISSIONS_RINGTONE, position);
                        return true;
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_RINGTONE, position);
                        return true;
                    }
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSaveTrack(MY_PERMISSIONS_NOTIFICATION, position);
                        return true;
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_NOTIFICATION, position);
                        return true;
                    }
                }
                break;
            case MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSaveTrack(MY_PERMISSIONS_ALARM_SOUND, position);
                        return true;
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_ALARM_SOUND, position);
                        return true;
                    }
                }
                break;
            case MENU_SHARE:
                // Builds share text from the row's tags; if that text is empty it falls back to
                // "listening to" plus the app name.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only cacheable, non-live items can be downloaded. The cache service
                        // receives a PendingIntent that plays this row once the download finishes.
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Distinct request codes keep each PendingIntent separate; getService
                            // with flags 0 returns an existing PendingIntent when the code and
                            // filter-equal intent match, and intent equality ignores extras, so a
                            // repeated code would reuse the old extras.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;

                            // The autoplay intent names the playlist id, the manager's broadcast
                            // prefix and the title, so the service can find the track after the
                            // download even if this activity is gone.
                            Intent serviceIntent = new Intent("com.dalrinor.ruthsahanayathebestsongs.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            String prefix = Audio357279_PlaylistManager.getBroadcastPrefix();
                            serviceIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                    prefix);
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                serviceIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TITLE", itemTitle);
                            }
                            // A second PendingIntent lets the service ask the playlist manager to
                            // load the saved playlist file.
                            Intent loadIntent = Audio357279_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                            serviceIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                                    serviceIntent, 0);
                            // A bound cache service is called directly; otherwise the download
                            // request is sent as a DOWNLOAD start-service intent carrying the same
                            // autoplay PendingIntent.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            // Reached whether or not the PendingIntent was created, so the menu
                            // event is consumed after the error toast too.
                            return true;
                        }
                    }
                }
                break;
            case MENU_CANCEL:
                // Cancelling needs a bound cache service; without one the case breaks out without
                // acting.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Same checks as download, but queued with no autoplay, directly or as a DOWNLOAD
            // intent with AUTOPLAY false.
            case MENU_ENQUEUE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Removes the cached copy for the row's uri, directly or through a DELETE
            // start-service intent.
            case MENU_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Both entries simply play the row; whether it plays from the cache or streams is left
            // to the service.
            case MENU_PLAY_OFFLINE:
            case MENU_STREAM:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case MENU_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; for any other row they break out without acting.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrent(position));
                    if (isCurrent) {
                        audioService.flags = 0;
                        audioService.setPlaylistDirty(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrent(position));
                    if (isCurrent) {
                        audioService.flags = 0;
                        audioService.setPlaylistDirty(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // For the current track the player also seeks to 0 and the saved progress is cleared;
            // for other rows only the saved progress is cleared, which needs the cache service.
            case MENU_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrent(position));
                    boolean updated = false;
                    if (isCurrent) {
                        audioService.flags = 0;
                        audioService.setPlaylistDirty(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setProgress(playlist.getItemKey(position), 0);
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(position), 0);
                        updated = true;
                    }
                    // The list is redrawn so the row shows its progress reset; without an adapter
                    // the case breaks out and still returns true.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request codes for the storage permission; they reach onRequestPermissionsResult and are
     * mapped there to RingtoneManager types.
     */
    static final int MY_PERMISSIONS_RINGTONE = 1;
    static final int MY_PERMISSIONS_NOTIFICATION = 2;
    static final int MY_PERMISSIONS_ALARM_SOUND = 3;

    /**
     * Request code for returning from the system write-settings screen.
     */
    static final int REQUEST_APP_SETTINGS = 50;

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                break;
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * From API 23 writing system settings needs a separate user grant; earlier levels always allow
     * it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the pending request, then asks for consent. Positive opens the system write-settings
     * screen for this package; negative or cancel clears the pending state.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequest = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // toggle.
                                intent.setData(Uri.parse("package:com.dalrinor.ruthsahanayathebestsongs"));
                                startActivityForResult(intent, REQUEST_APP_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a track as a sound. With storage permission already granted it acts
     * at once and clears the pending state; otherwise it asks, showing a rationale dialog first
     * when the system says one is due.
     */
    private void requestSaveTrack(int type, int trackIndex) {
        pendingRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest equals the type just stored, so the
                                        // result arrives with the same request code as the direct
                                        // path below.
                                        ActivityCompat.requestPermissions(Audio357279.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps each request code to its RingtoneManager type; an unknown code does nothing but
            // is still cleared.
            switch (type) {
                case MY_PERMISSIONS_RINGTONE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_NOTIFICATION:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_ALARM_SOUND:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, row valid, not a live stream, and for
     * ringtones a phone-capable device. Each failure shows a toast and stops.
     */
    private void setTrackAs(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem;
        if (playlist != null) {
            audioItem = (playlist.isValidIndex(trackIndex)
                    ? playlist.getItem(trackIndex) : null);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService gets the item, the playlist's asset folder and the sound
                // type; its result comes back as a local broadcast.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * A device with no TelephonyManager counts as phone-capable; otherwise any phone type other
     * than PHONE_TYPE_NONE does.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            phoneCapable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            phoneCapable = true;
        }
        return phoneCapable;
    }

    /**
     * Shared by load, save and expand requests and by the download path's load intent, so all of
     * them read and write one playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio357279_playlist.json";

    /**
     * On connect it keeps the cache service, selects audio_cache.dat and merges this activity's
     * own Audio357279_cache.dat into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio357279_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnect clears the bound flag and any pending cache task.
            cacheBound = false;
            pendingTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioCacheControl pendingTask;
    /**
     * Text fields of the track info dialog, saved and restored across recreation so a rotated
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, restored by a post after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; when not null at creation, the fetch is started again as
     * the progress dialog is prepared.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    MetadataTask infoTask;
    /**
     * Uri of a live stream whose metadata is not fetched again; differsFromLastBadHtml compares
     * against it.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is shown; ok and cancel clear it, and it is saved so a recreated
     * activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * Background pass over the playlist that reconciles cache entries with files on disk and, when
     * a player is bound, with the player's state. It returns whether anything changed, and
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads all its state through this
         * reference.
         */
        Audio357279 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a cache service nothing is checked and the result is false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With a player bound, rows also get PLAYING, STREAMING, PAUSED or STOPPED
                // statuses that match the player.
                if (activity.audioService != null) {
                    // True when the service holds this playlist; only then can a row be the
                    // player's current item.
                    boolean currentItemIsCurrentAudioService =
                            activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service is on another playlist each row is compared with
                    // AudioItem.empty() instead of the player's item.
                    AudioItem currentAudioItem = (currentItemIsCurrentAudioService
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    String uri;
                    AudioItem audioItem;
                    boolean isCurrentItem;
                    // Checks for cancellation on every row, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        uri = audioItem.uri;
                        isCurrentItem = (audioItem.isSameAs(currentAudioItem));

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A marked entry whose file is gone is unmarked. With caching disabled
                            // exists stays false, so every marked entry is unmarked.
                            if (cacheItem.marked) {
                                boolean exists = false;
                                if (cacheEnabled) {
                                    exists = (activity.cacheService != null
                                            && cacheItem.cachePath != null && cacheItem.cachePath.length() > 0
                                            && (new File(activity.cacheService.getCachePath(cacheItem.cachePath))).exists());
                                }
                                if (!exists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry is re-marked when its file exists and reset
                                // to NONE when not; both outcomes count as a change.
                                boolean exists = false;
                                if (cacheEnabled) {
                                    exists = (activity.cacheService != null
                                            && cacheItem.cachePath != null && cacheItem.cachePath.length() > 0
                                            && (new File(activity.cacheService.getCachePath(cacheItem.cachePath))).exists());
                                }
                                if (exists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheState status = cacheItem.state;

                            // With auto-download on, queued entries for cacheable, non-live items
                            // are queued again with the cache service.
                            if (autoDownload && status == CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
                                    && (!currentItemIsCurrentAudioService || !isCurrentItem)) {
                                // A row still shown as playing or streaming that is not the
                                // player's current item is set to STOPPED.
                                activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The player's current row gets its live status: STREAMING or PLAYING
                        // while playing, PAUSED while paused, no change when stopped.
                        if (currentItemIsCurrentAudioService && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only file checks run. Rows with no cache entry, marked rows
                    // whose file exists, and rows in other states are skipped without counting a
                    // change.
                    int count = activity.playlist.size();

                    String uri;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        uri = audioItem.uri;
                        if (!activity.cacheService.hasItem(uri)) continue;

                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.marked) {
                            boolean exists = false;
                            if (cacheEnabled) {
                                exists = (activity.cacheService != null
                                        && cacheItem.cachePath != null && cacheItem.cachePath.length() > 0
                                        && (new File(activity.cacheService.getCachePath(cacheItem.cachePath))).exists());
                            }
                            if (!exists) {
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                            boolean exists = false;
                            if (cacheEnabled) {
                                exists = (activity.cacheService != null
                                        && cacheItem.cachePath != null && cacheItem.cachePath.length() > 0
                                        && (new File(activity.cacheService.getCachePath(cacheItem.cachePath))).exists());
                            }
                            if (exists) {
                                activity.cacheService.setDownloaded(uri, true);
                            } else {
                                activity.cacheService.setStatus(uri, CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            }
            // Boxed as Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only for a completed pass that changed something and while the list view
            // still exists.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On connect, the service's playlist and the local one are reconciled. An empty or missing
     * service playlist gets the local one; an equal one replaces the local one. Any pending
     * auto-play is tried once and runs only on an idle service: an explicit AutoPlayTrack takes
     * precedence over track 0. Shuffle and repeat indicators are drawn from the saved
     * preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The UI is refreshed at once, so controls reflect a track the service was already
            // playing before the activity opened.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused track on this playlist starts the time label blinking right after binding.
            if (audioService != null && isPlayingCurrent()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Adopting the service's own playlist object means index and order changes the
                // service makes are seen by the list without copying.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.flags = 0;
                        audioService.setPlaylistDirty(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.flags = 0;
                    audioService.setPlaylistDirty(false);
                }
                // As in refreshList, only a stopped service, or one paused on another playlist, is
                // started. autoPlayTrack and autoPlayPending are cleared here so refreshList, which
                // checks the same fields, does not play a second time.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSame(audioService.getPlaylist());
                // For example, AutoPlayTrack 3 with the service stopped plays row 3; with the
                // service playing this same playlist nothing plays, yet both auto-play fields are
                // still cleared.
                if (autoPlayTrack >= 0) {
                    if (idle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the bound flag is cleared; serviceStarting stays set, so onStart does not bind
        // again and onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the player's local broadcasts and updates the controls, but only while the service
     * is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored so they do not disturb this screen's
            // controls.
            if (!isPlayingCurrent()) return;

            if ("com.dalrinor.ruthsahanayathebestsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.STATE");
                intent.getIntExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState; valueOf throws on any other value, null
                // included.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    // Preparing shows the new title and the pause button and resets the bar and
                    // time, since the new track has no position yet.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing does a full refresh, which also sets the duration and starts the
                    // once-a-second progress updates.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Stopped resets the bar, time and buttons and blanks the title, unless the
                    // title already reads no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so row icons match the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dalrinor.ruthsahanayathebestsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar can be null after onStop until refreshPlayerUi looks it up again; then
                // position updates are dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalrinor.ruthsahanayathebestsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalrinor.ruthsahanayathebestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the player is stopped and the title is not
                // no_track, the title is blanked instead of shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.dalrinor.ruthsahanayathebestsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalrinor.ruthsahanayathebestsongs.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED gets no handling here; only ERROR puts its message in the title.
                String errorMessage = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for SetRingtoneService's RINGTONE_SET and
     * ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlist manager results: LOADED and EXPANDED install the manager's current playlist,
     * NOT_LOADED starts an expansion, ERROR may stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old local one, so the new one should follow into the service.
                boolean playerTrack = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist)));
                RepeatMode savedRepeatMode = getSavedRepeatMode();
                ShuffleMode savedPlaylistMode = getSavedShuffleMode();
                // The manager hands its result over through a static field rather than through the
                // broadcast.
                Playlist resultPlaylist = Audio357279_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    // Saved preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    // Syncs first so the service's current track is found in the new list before
                    // refreshList can start auto-play.
                    syncPlaylistToAudioService(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist, now with preference modes, is handed back to the
                    // manager and saved.
                    savePlaylist();
                    if (playerTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.flags = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so the track list is expanded from resources
                // instead.
                expandPlaylist();
            } else if ("com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case except that no save is requested here, since the expand
                // request already asked the manager to save.
                boolean playerTrack = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist)));
                RepeatMode savedRepeatMode = getSavedRepeatMode();
                ShuffleMode savedPlaylistMode = getSavedShuffleMode();
                Playlist resultPlaylist = Audio357279_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    syncPlaylistToAudioService(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (playerTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.flags = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                hideRefreshItem();
            } else if (!"com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR broadcasts reach here; PLAYLIST_SAVED is ignored.
                String statusString = intent.getStringExtra(
                        "com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error stops the spinner; load and save errors change
                        // nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the screen: inflates the player controls, wires the buttons and list, restores saved
     * state, decides on auto-play, then either builds the playlist directly or asks the playlist
     * manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the player, ringtone service and playlist manager all arrive
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio357279_activity_title);
        ViewStub playerControlStub = findViewById(R.id.music_controls);
        if (playerControlStub != null) {
            playerControlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            playerControlStub.setInflatedId(View.NO_ID);
            View inflatedView = playerControlStub.inflate();
            if (inflatedView == null) {
                playerControlStub.setVisibility(View.GONE);
            }
        }

        // The buttons are fields so updatePlayButtons can toggle them later; prev, next, shuffle
        // and repeat are only wired.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain this list; there is no null check here.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set once, so a later recreation keeps the same source.
        if (shareSourceId == -1) {
            shareSourceId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending = false;
        // Restored keys must match those written in onSaveInstanceState; every missing key falls
        // back to its default.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running; it counts as pending track info,
            // which sets the load age limit below to 0.
            if (pendingInfoItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a first launch from the launcher sets it true, while a rotation or a launch
        // from the player notification sets it false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is busy its later broadcast delivers the playlist, so nothing is
        // loaded or built here.
        if (!Audio357279_PlaylistManager.isLoadingOrExpanding(this)) {
            // Recomputed from the track arrays whenever the manager is idle, even after
            // recreation.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357279_track_types,
                    R.array.Audio357279_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day at most. The limit drops to 0 while the track info dialog is
                // shown or its fetch is pending.
                long maxAge = (!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built straight from the resource arrays with the saved
                // modes and is ready at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheFile = "Audio357279/playlist_826143_495624_357279";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio357279_track_files,
                        R.array.Audio357279_track_titles,
                        R.array.Audio357279_track_descriptions,
                        R.array.Audio357279_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                // If the service is not bound yet, refreshList skips auto-play and
                // onServiceConnected tries it once the connection arrives.
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh launch the flags are computed; after recreation they were already
            // restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio357279_track_types, R.array.Audio357279_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running keeps the refresh spinner visible.
            if (Audio357279_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Captured once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves every key that onCreate restores, so a recreated activity can reopen the info dialog
     * or restart its fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when set, so a restore without a fetch reads null.
        if (pendingInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the dialog is up and its scroll view exists;
        // otherwise the key is absent and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change before the superclass
     * result is returned.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back to an expandable list refreshes the ad and catches up on manager work finished
     * while stopped: an EXPANDED status triggers a new expansion, a SAVED one reloads the file
     * with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio357279_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row, player state and current track whenever the screen loses focus.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Binds the player unless a bind is already requested, registers the three receivers once
     * each, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindService with BIND_AUTO_CREATE creates the service if needed; the START action
        // reaches it through the bind intent, not through onStartCommand.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields, so
        // repeated starts never register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.ruthsahanayathebestsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from whatever service reference is held; on a first start that is usually
        // nothing until the connection arrives.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio357279_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting is set whenever a bind was requested, so it decides whether there is a
        // binding to release.
        if (serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;

        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Stops any metadata fetch so its callback does not post into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive colour; SHUFFLE keeps the
     * current icon and only turns it active.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon inactive, ONE_TRACK the repeat-one icon
     * active, ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Items that set handled to false are also offered to super, and the method returns super's
     * answer for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = true;

        switch (item.getItemId()) {
            // Saves the scroll position, then expands the playlist again from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // Scrolls to the player's current item in this list. For example, a current item
                // at row 7 scrolls to 7; a service on another playlist or with no track gives -1
                // and a toast.
                int currentRow = isPlayingCurrent() && audioService.hasTrack() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
                if (currentRow >= 0) layoutManager.scrollToPosition(currentRow);
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // The shuffle choices apply the mode quietly, with no toast, and still pass the item
            // on to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat choices need a playlist; without one they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(RepeatMode.OFF, null);
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            // Share text comes first from the player's current track, then from this playlist's
            // current row, and finally from the app name.
            case R.id.share:
                String shareText = "";
                // A service with a track, even one on another playlist, takes priority over this
                // list's current row.
                if (audioService != null && audioService.hasTrack()) {
                    // If a track is playing or paused:
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(
                            getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // Web-link items add their uri after the title, separated by a space.
                    if (item2 != null && item2.isWebLink()) {
                        if (shareText.length() > 0) shareText += ' ';
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // If current item is within playlist:
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat preferences each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode savedPlaylistMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem subItem = shuffleMenu.findItem(
                        savedPlaylistMode == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getSavedRepeatMode();
                // Stays on the off entry for any mode the switch does not list.
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = repeatMenu.findItem(repeatId);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the share action is visible it is pinned to the toolbar with its own icon; when
        // not, it is removed from the menu.
        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * -1 means derive the active colour from the toolbar theme, which is skipped when the theme id
     * is 0 and the current colour is kept. The inactive colour comes from the theme given the
     * active one, or equals it when there is no theme.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0x00000000) {
                textColor = ThemeUtils.getToolbarTextColor(ThemeUtils.createThemedContext(this, themeId));
                this.activeColor = textColor;
            }
        } else {
            this.activeColor = textColor;
        }
        // Starts equal to the active colour, so without a toolbar theme both indicators look the
        // same as the other controls.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        // Play, pause, prev, next and the time and title texts use the active colour; shuffle and
        // repeat start inactive until their indicators update.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A primary colour of -1 leaves the control background alone. The text colour is always
     * passed on, and -1 there also means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            // The inflated controls root is found by the music_controls id.
            LinearLayout musicControl = findViewById(R.id.music_controls);
            if (musicControl != null) musicControl.setBackgroundColor(swatchColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * With the menu present the refresh item's action view is expanded now; otherwise
     * startProgress asks onCreateOptionsMenu to do it.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Also clears startProgress, so a recreated menu does not show a stale spinner.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager == null) return;

        // An empty or not yet laid out list gives NO_POSITION, stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity may
                // be killed.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Installs or updates the adapter, restores the saved scroll row, then tries pending auto-play
     * when both a playlist and a service are present.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // The adapter is created once; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio357279));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        // For example, a stopped service with autoPlayTrack -1 and autoPlayPending true plays row
        // 0; a service playing this same playlist plays nothing, and the pending flags are still
        // cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without pending auto-play it returns early, leaving autoPlayPending as it is.
                if (!autoPlayPending) return;
                boolean isCurrent = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns early when the seek bar is absent. With the service on this playlist it fills in the
     * bar, times and title and installs the seek listener; otherwise it resets every control to
     * the empty state.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // Being on this playlist is enough to enable seeking, whether the player is playing,
        // paused or stopped.
        if (audioService != null && isPlayingCurrent()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view is not yet looked up, there is no
                // status, or it reads no_track, so an error message already shown survives a
                // refresh.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String time;
                // -1 from the service means no position yet and shows as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-a-second updates; progressRunnable keeps posting itself while
                // the player plays.
                if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only on this playlist; the time label
                    // follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
            return;
        }

        // Not on this playlist: controls are reset and the list is redrawn so no row looks active.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Installs a freshly built playlist, holding only the cache file, source and saved modes, as
     * the manager's current one, then sends EXPAND with the resource array ids. The manager saves
     * after expanding and replies with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio357279_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheFile = "Audio357279/playlist_826143_495624_357279";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();
        // The manager expands into the playlist set here, so this must happen before the service
        // is started.
        Audio357279_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio357279_track_files);
        expandIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio357279_track_titles);
        expandIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio357279_track_descriptions);
        expandIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio357279_track_types);
        expandIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The spinner runs until the EXPANDED or expansion-error broadcast hides it.
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Callers pass a day from onCreate and onRestart, and 0 while track info is
     * pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent loadIntent = new Intent("com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.action.LOAD",
                null, this, Audio357279_PlaylistManager.class);
        loadIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands the current playlist to the manager through its static field, then requests a save to
     * the shared playlist file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.action.SAVE",
                null, this, Audio357279_PlaylistManager.class);
        saveIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio357279_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies the mode to the local and service playlists, redraws the indicator, stores it under
     * PLAYLIST_MODE and shows the message if given.
     */
    private void setShuffleMode(ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // The service's list is shuffled only when it lacks this list's order or there is no
            // local list, so a service already sharing the freshly shuffled order is not shuffled
            // a second time.
            if (playlistMode == ShuffleMode.SHUFFLE
                    && (playlist == null ? true : !(servicePlaylist.hasSameOrder(playlist)))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);

        // Mode preferences live in a named file, so other instances of this activity read the same
        // values.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the button path shows a toast.
        if (message != null && message.length() > 0) showToast(message);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalrinor.ruthsahanayathebestsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, with SEQUENTIAL when the key is absent; a stored name that is not a
     * ShuffleMode makes valueOf throw.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Repeat mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference, in that order.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; as with shuffle, an unknown stored name makes
     * valueOf throw.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped; most control paths test this first.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Views are looked up lazily and cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state keeps the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Makes the result playlist the service's playlist, carrying over the service's current track
     * and player state. For example, if the service's item sits at row 4 of the new list, the new
     * list's index becomes 4.
     */
    private void syncPlaylistToAudioService(Playlist resultPlaylist) {
        if (audioService == null || resultPlaylist == null) return;

        // A service with no playlist skips straight to being handed the result.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.resetComparison();
            // When the service's list does not match the local one, it continues only if the
            // service holds the same playlist as the result; otherwise the service keeps its own
            // list.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSame(resultPlaylist)) return;

                // The service's own index is trusted only when it points at the item actually
                // playing; otherwise the item is searched in the new list by item, then by uri.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        currentIndex = resultPlaylist.indexOf(audioItem);
                        if (currentIndex == -1) currentIndex = resultPlaylist.indexOf(audioItem.uri);
                    } else {
                        currentIndex = -1;
                    }
                }
                // A search that found nothing leaves the result's current index as it was.
                if (resultPlaylist.isValidIndex(currentIndex)) {
                    resultPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // Copied whenever the service had a playlist, so saved state records whether it was
            // playing.
            resultPlaylist.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(resultPlaylist);
        audioService.flags = 0;
    }

    /**
     * False for a null uri or for the uri recorded in lastBadHtml; true for anything else.
     */
    private boolean differsFromLastBadHtml(String trackUri) {
        return (trackUri != null
                && !trackUri.equals(lastBadHtml));
    }

    /** Drops the track-info lookup in progress. */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** Shows the track-info fields in the dialog, when it is up. */
    void setTrackInfoText() {
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** New track info is shown from the top of the dialog. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Fills the track info fields on the UI thread and shows the track info dialog.
    void showTrackInfo(final AudioItem audioItem,
                               final LoadResult shoutcastMetadata) {
        // Cleared before posting so a cancel of the progress dialog afterwards finds no task and
        // does nothing.
        infoTask = null;
        pendingInfoItem = null;
        // The posted work updates the dialogs and fields, so it must run on the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // As with TrackInfo, the empty check is by reference to the shared empty
                    // instance.
                    if (shoutcastMetadata == null || shoutcastMetadata == LoadResult.empty()) {
                        // Without stream metadata the dialog shows the item title only, and the
                        // stream section stays hidden.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // For example, item title "Radio" with stream title "Song" becomes
                        // "Radio", a blank line, then "Song"; an empty stream title leaves just
                        // "Radio".
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = ((shoutcastMetadata.getStreamTitle().length() > 0)
                                ? (audioItem.title + newLine
                                + newLine + shoutcastMetadata.getStreamTitle()) : audioItem.title);
                        // One line each for online or offline, current and unique listeners, peak,
                        // maximum and bitrate; a non-zero streamStatus reads as online.
                        trackInfoShoutcast =
                                getString((shoutcastMetadata.streamStatus != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline))
                                        + newLine
                                        + getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners)
                                        + newLine
                                        + getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners)
                                        + newLine
                                        + getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners)
                                        + newLine
                                        + getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate)
                        ;
                    }
                    // Live streams carry no artist, album or year here, so those sections are
                    // hidden.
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
     * Null and empty texts are ignored; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Managed dialogs are created once per id and then prepared on each show; removeDialog
     * discards one so it is created afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A new view on each creation; onPrepareDialog fills it in.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Ok and cancel both clear showingTrackInfo so a recreated activity
                            // does not reopen the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, but
                // only while a task is still running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The info dialog gets its text sections, each hidden when empty. Preparing the progress
     * dialog starts the fetch for pendingInfoItem, so showing it again after recreation restarts a
     * lost fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        View heading, line;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while the dialog is meant to be up and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each of the following sections shows its heading, divider and text only when
                    // the text is non-empty; otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out; an immediate scroll would be clamped to the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A null item means there is nothing to fetch, so the progress dialog removes
                // itself.
                final AudioItem finalAudioItem = pendingInfoItem;
                if (finalAudioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                } else if (finalAudioItem.type.isLiveStream()) {
                    // Live streams fetch stream metadata only when differsFromLastBadHtml reports a
                    // uri different from lastBadHtml. Otherwise the dialog opens with empty
                    // metadata at once.
                    if (differsFromLastBadHtml(finalAudioItem.uri)) {
                        pendingInfoItem = finalAudioItem;

                        // Posts back to the UI thread, since the stream task reports from its own
                        // completion path.
                        StreamInfoCallback callback = new StreamInfoCallback() {
                            @Override
                            public boolean onStreamInfoLoaded(
                                    final LoadResult shoutcastMetadata) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(finalAudioItem, shoutcastMetadata);
                                        }
                                    });
                                }
                                return false;
                            }
                        };
                        LiveStreamInfoTask streamTask = new LiveStreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{finalAudioItem.uri});
                    } else {
                        // The dialog opens at once with the title and description only.
                        showTrackInfo(finalAudioItem, LoadResult.empty());
                    }
                } else {
                    // Files use tag metadata: assets go to AssetInfoTask, any other uri to
                    // RemoteInfoTask; both report to the same callback.
                    pendingInfoItem = finalAudioItem;

                    RemoteInfoCallback callback = new RemoteInfoCallback() {
                        @Override
                        public boolean onMetadataLoaded(final TrackInfo remoteMetadata) {
                            // Cleared before posting so a late cancel of the progress dialog finds
                            // no task.
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // Comparing by reference to TrackInfo.empty() matches
                                        // only that shared instance. A separately built empty
                                        // object takes the else branch.
                                        if (remoteMetadata == null || remoteMetadata == TrackInfo.empty()) {
                                            trackInfoTitle = finalAudioItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        } else {
                                            // For example, a tag title "" with item title "Track
                                            // 1" shows "Track 1"; artist and album are taken as
                                            // read, and an empty year stays empty.
                                            trackInfoTitle = remoteMetadata.title.length() > 0
                                                    ? remoteMetadata.title : finalAudioItem.title;
                                            trackInfoArtist = remoteMetadata.artist;
                                            trackInfoAlbum = remoteMetadata.album;
                                            trackInfoYear = remoteMetadata.year.length() > 0
                                                    ? remoteMetadata.year : "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = finalAudioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return false;
                        }
                    };

                    if (finalAudioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String asset = finalAudioItem.uri;
                            // Assets live under the playlist's folder, for example folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; without a folder the uri is
                            // opened as is.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                asset = folder + "/" + asset;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(asset);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{finalAudioItem.uri});
                    }
                }
                break;
        }
    }

    /**
     * A grant continues with the row saved in pendingTrackIndex; an empty result, as when the
     * request was interrupted, does nothing. The pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the write-settings screen, a granted access continues to the storage step for
     * the saved request; a refusal clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_APP_SETTINGS) {
            // Both pending fields must still be set, since a dialog cancel may have cleared them
            // meanwhile.
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrackIndex != -1) {
                    requestSaveTrack(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing until the time label has been looked up, which setCurrentTimeText does.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the bar and time from the service, then posts itself again after 1000 ms while the
     * player is playing; pausing or stopping ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means no position yet; the time label then shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, adds the uri for web
     * links, and wraps the result in the listening_to string. For example, title "Song" with album
     * "Hits" and year "1999" gives "Song (Hits, 1999)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // With no artist, album or year the text is the bare title with no parentheses.
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) text += ", " + album;
                        if (haveYear) text += ", " + year;
                    } else {
                        if (haveAlbum) {
                            text += album;
                            if (haveYear) text += ", " + year;
                        } else {
                            if (haveYear) text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Web links get their uri after the text, so a share carries a link to open.
                if (audioItem.isWebLink()) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
            } else {
                // An untitled item falls back to its uri, or to empty text when the uri is empty
                // too.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Always formatted through listening_to, so even an empty text yields the surrounding
        // phrase.
        return getString(R.string.listening_to, text);
    }
}
