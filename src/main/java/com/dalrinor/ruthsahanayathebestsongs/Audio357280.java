/*
 * Shows an audio playlist in a RecyclerView and steers a bound AudioService through intents, while
 * the service's local broadcasts drive the title, seek bar, buttons and blinking time. The
 * playlist is built from resource arrays or, when expandable, loaded or expanded by
 * Audio357280_PlaylistManager, whose broadcasts replace the playlist field and pass it to the
 * service. onStart binds the service and registers the receivers, and onStop undoes both. Shuffle
 * and repeat modes live in shared preferences and are mirrored into both playlists. Track context
 * menus set sounds after permission checks, share text, drive the cache service and fetch track
 * info into managed dialogs.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu source, so every track action from the list comes back into this class.
 */
public class Audio357280 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Managed dialog ids for showDialog. DIALOG_GET_TRACK_INFO is the progress dialog whose
     * preparation starts the lookup, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from the codes 1 to 3
     * that requestSetSound passes to requestPermissions, which onRequestPermissionsResult switches
     * on.
     */
    private static final int RQ_WRITE_SETTINGS = 50;

    private static boolean controlsEnabled = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentNavigationHelper parentChecker = new AndromoActivity.ParentNavigationHelper();

    /**
     * Last text given to the title view. It is saved across recreation and compared with the
     * no_track string to decide whether the now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * True only on a fresh launch that was not opened from a notification; cleared once auto-play
     * has been considered, in onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound follows the connection callbacks, while bindRequested makes onStart bind at
     * most once and tells onStop whether an unbind is owed. The four enabled flags gate context
     * menu entries. needRefreshAction keeps the refresh menu item, and startProgressWhenReady
     * holds a refresh animation requested before that item exists.
     */
    private boolean serviceBound, bindRequested, cacheBound, ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareInToolbar = true, needRefreshAction, startProgressWhenReady;
    /**
     * The playlist shown in the list. When the service already holds the same list, this field is
     * switched to the service's instance so both share the current index and player state.
     */
    private Playlist playlist;
    private AudioCacheControl playlistHolder;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped on every blink step, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Set when the track resources need expansion by the playlist manager. It selects the
     * load-or-expand path in onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    private LocalBroadcastManager localBroadcast;
    private int displayRotation = -1;
    /**
     * Index from the "AutoPlayTrack" intent extra, -1 when absent. It takes precedence over
     * autoPlayFirst and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshItem;
    private PlayerType playerSourceType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one showing
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 until onCreate resolves it; used for the app name in the fallback share text.
     */
    int appInfoId = -1;
    /**
     * Both colors start as a mostly opaque white and are replaced by applyThemeColors. dimmedColor
     * is the inactive shade used for the shuffle and repeat indicators when those modes are off.
     */
    private int controlColor = 0xdfffffff, dimmedColor = 0xdfffffff, toolbarColor;

    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity, the
     * main thread. showTrackInfo relies on it to move dialog work off the metadata callback's
     * thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the track info dialog is meant to be visible. It is saved and restored so the
     * dialog reappears after recreation, and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; reset to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is pending and is
     * parcelled into saved state, so the lookup restarts after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task; cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Volatile, so a write on any thread is seen by differsFromLastBadHtml on the main thread. A
     * live stream whose uri equals it is shown with empty metadata instead of being queried.
     */
    volatile String lastBad7Html;

    /**
     * Returns the given {@code item} in the format "Title (Album, Artist, Year) Source" but excluding empty data.
     */
    private String describeItem(AudioItem item) {
        // Stays empty when the item is null or has neither title nor uri; the listening_to format
        // at the end is applied in every case.
        String describe = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Each part counts only when non-null and non-empty, so a blank artist adds no
                // stray comma.
                boolean hasAlbum = (album != null && album.length() > 0), hasArtist = (artist != null && artist.length() > 0), hasYear = (year != null && year.length() > 0);
                // Parts are joined with ", " in album, artist, year order. For title "Song", no
                // album, artist "Ann" and year "1999" the text becomes "Song (Ann, 1999)". With
                // none of the three present the bare title is kept.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder(title).append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist)
                            builder.append(", ").append(artist);
                        if (hasYear)
                            builder.append(", ").append(year);
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear)
                            builder.append(", ").append(year);
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                // Web links also carry their uri after one space, e.g. "Song (Ann)" followed by a
                // space and the uri.
                if (item.isWebLink()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
                describe = title;
            } else {
                // Without a title the uri alone describes the item, when there is one.
                String source = item.uri;
                if (source != null && source.length() > 0)
                    describe = item.uri;
            }
        }
        return getString(R.string.listening_to, describe);
    }

    /**
     * Remember the sound request across the asynchronous permission and settings flows. -1 in both
     * means nothing is pending, and each way out of those flows resets them.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * requestType 1, 2 and 3 select ringtone, notification and alarm sound. The same number is the
     * permission request code, so onRequestPermissionsResult can tell which sound to set for
     * pendingItemIndex.
     */
    private void requestSetSound(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        // The sound cannot be set until writing to storage is granted. Either branch ends in a
        // permission request whose answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation dialog comes first, and only its
            // positive button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field still holds requestType at this point, so the request
                                // code matches the sound type.
                                ActivityCompat.requestPermissions(Audio357280.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            // Declining, or any other button, drops the pending request so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // No rationale needed: ask directly, with the sound type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
            // Returning here leaves the pending fields set for onRequestPermissionsResult to
            // finish and clear.
            return;
        }
        // Permission already held, so the sound is set now. An unknown type does nothing but still
        // clears the pending fields below.
        switch (requestType) {
        default:
            break;
        case 1:
            setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setSound(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Runs when the bind from onStart or playTrack completes. It refreshes the controls, hands
     * over or adopts the playlist, and performs a pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The service comes from the binder's reference; a null result leaves audioService
            // null, and the steps below check for it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refresh first, so the controls reflect what the service is already doing before the
            // playlists are compared.
            refreshPlaybackUi();

            // A paused service playing our list makes the time blink at once, without waiting for
            // a state broadcast.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            if (playlist != null && audioService != null) {
                // A service with no or an empty playlist receives ours. One holding the same list
                // is adopted instead: the field and the adapter switch to the service's instance,
                // so index changes on either side are shared. A different non-empty list is left
                // alone, so its playback continues.
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // flags is cleared and the dirty mark dropped whenever the service's playlist
                    // is set or adopted here.
                    audioService.flags = 0;
                    audioService.setPlaylistDirty(false);
                } else {
                    if (playlist.isSame(p)) {
                        playlist = p;
                        audioService.flags = 0;
                        audioService.setPlaylistDirty(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }

                // Auto-play runs once per connection at most and, as in refreshPlaylistView, only
                // on a stopped service or one paused on another playlist. An explicit track index
                // wins over autoPlayFirst. Both are cleared so that a later reconnect does not
                // start playback again.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSame(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (idle)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (idle)
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are redrawn from the stored modes now that the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) { serviceBound = false; }
    };

    /** Callbacks for cache service binding */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // Same binder pattern as the audio service connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before this activity's own cache file is merged
            // into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio357280_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The holder is dropped together with the binding.
            playlistHolder = null;
        }
    };

    /**
     * A BlinkController for the current time view
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time view between visible and invisible. The controller
            // is started when the service reports Paused and halted by stopBlinking, which leaves
            // the view visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second. It reschedules itself through the seek bar only while the
     * service is playing, so the loop ends by itself on pause or stop, and refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is available; the text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, access is checked again because the result
        // code does not say whether it was granted. On success the pending request resumes through
        // requestSetSound, which may still need storage permission; otherwise it is dropped. super
        // sees every request code.
        switch (requestCode) {
        case RQ_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1)
                    requestSetSound(pendingRequestType, pendingItemIndex);
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as RecyclerView's NO_POSITION, is ignored; any other row
        // starts playing through playTrack.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row position, both decoded
        // by onContextItemSelected. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm and
        // 4 share. Nothing is added for an invalid position or without a playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item, which also supplies the header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony hardware, the same test setSound repeats
            // before acting.
            if (ringtoneEnabled && hasCellular())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v == null)
            return;
        // Routes each control by view id; views with other ids do nothing.
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play makes our playlist the service's playlist and asks for its current index,
                // or 0 with no playlist, so pressing Play switches the service away from any other
                // list.
                audioService.setPlaylist(playlist);
                audioService.flags = 0;
                // The intent is built from the service's own action string and class, with player
                // type 0 as in the other play intents here.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service plays our list, it moves the track and broadcasts the change.
            // Otherwise only the local index moves, and the adapter is redrawn by hand to show the
            // new current row.
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                // No intent available, let's refresh the view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                // Without the service, advance is told the step is MANUAL and only the local list
                // moves.
                playlist.advance(Playlist.TriggerType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is a row index and the group id the action. Groups 1 to 4 and 6 come from
        // onCreateTrackContextMenu; 11 to 19 act on downloads and playback of the row; 5 to 10 are
        // consumed without action; anything else goes to super.
        final int itemIndex = item.getItemId();
        // -1 is not a row index, so the item belongs to another menu.
        if (itemIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Track info is a two-step flow: the item is stored and the progress dialog shown, and the
        // lookup itself starts in onPrepareDialog for DIALOG_GET_TRACK_INFO.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem pli = playlist.getItem(itemIndex);
                if (pli != null) {
                    pli.type.isLiveStream();
                    gettingTrackInfo = pli;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
        case 1:
            if (ringtoneEnabled) {
                // On Android M and later without write-settings access, the request first detours
                // through the system settings screen and resumes in onActivityResult; with access,
                // requestSetSound handles the storage permission.
                if (canWriteSettings())
                    requestSetSound(1, itemIndex);
                else requestWriteSettings(1, itemIndex);
                return true;
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings())
                    requestSetSound(2, itemIndex);
                else requestWriteSettings(2, itemIndex);
                return true;
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings())
                    requestSetSound(3, itemIndex);
                else requestWriteSettings(3, itemIndex);
                return true;
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(itemIndex);
                    if (pli != null) {
                        String text = describeItem(pli);
                        // Fallback text names the app instead.
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        // Download and play: the cache service is given a PendingIntent that later asks
        // AudioService to play this row. It carries the playlist id, manager prefix, title and a
        // nested PendingIntent that loads the saved playlist file, so the service can rebuild the
        // list itself. Only cacheable, non-live items qualify.
        case 11:
            if (playlist != null) {
                final AudioItem pli = playlist.getItem(itemIndex);
                if (pli != null && pli.isCacheable() && !pli.type.isLiveStream()) {
                    // Each PendingIntent gets its own IdGenerator request code, so the play
                    // callback and the load intent are not matched to each other or to earlier
                    // ones.
                    int callId = IdGenerator.next();
                    Playlist pl = playlist;
                    final String title = pli.title;
                    Intent callback = new Intent("com.dalrinor.ruthsahanayathebestsongs.audio.action.PLAY", null, this, AudioService.class);
                    callback.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TRACK_INDEX", itemIndex);
                    callback.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYER_TYPE", 0);
                    if (pl != null)
                        callback.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYLIST_ID", pl.id);
                    callback.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio357280_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                        callback.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TITLE", title);
                    Intent loadIntent = Audio357280_PlaylistManager.createLoadIntent(this, "Audio357280_playlist.json");
                    callback.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent callbackPi = PendingIntent.getService(this, callId, callback, 0);

                    if (callbackPi == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly; without a binding the same
                    // download is requested by a service intent, which still carries the play
                    // callback.
                    if (audioCacheService != null)
                        audioCacheService.download(pli.uri, false, true, callbackPi);
                    else {
                        Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", pli.uri);
                        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY", true);
                        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY_INTENT", callbackPi);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
        // Queue only: like the previous case but without a play callback, and with AUTOPLAY false
        // in the intent form.
        case 12:
            if (playlist != null) {
                final AudioItem pli = playlist.getItem(itemIndex);
                if (pli != null && pli.isCacheable() && !pli.type.isLiveStream()) {
                    if (audioCacheService != null)
                        audioCacheService.enqueueDownload(pli.uri);
                    else {
                        Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", pli.uri);
                        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
        // Cancelling needs the bound cache service; without it the case leaves the switch and the
        // event is still consumed.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem pli = playlist.getItem(itemIndex);
                if (pli != null) {
                    audioCacheService.cancelDownload(pli.uri);
                    return true;
                }
            }
            break;
        // Both groups simply play the row.
        case 14:
        case 15:
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop act only when the row is the current track of the list the service plays;
        // otherwise the switch is left and the event is still consumed.
        case 16:
            if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                audioService.flags = 0;
                audioService.setPlaylistDirty(false);
                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
                return true;
            }
            break;
        case 17:
            if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                audioService.flags = 0;
                audioService.setPlaylistDirty(false);
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
                return true;
            }
            break;
        // Restart from the beginning: the current track seeks to 0 and its stored progress is
        // reset, while for any other row only the stored progress is reset, which needs the cache
        // service. The list is redrawn when either happened.
        case 18:
            if (audioService != null && playlist != null) {
                boolean audioChanged = false;
                if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                    audioService.flags = 0;
                    audioService.setPlaylistDirty(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getItemKey(itemIndex), 0);
                    audioChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getItemKey(itemIndex), 0);
                    audioChanged = true;
                }
                if (audioChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Delete the cached file, directly or by service intent, as for downloads.
        case 19:
            if (playlist != null) {
                AudioItem pli = playlist.getItem(itemIndex);
                if (pli != null) {
                    if (audioCacheService != null)
                        audioCacheService.deleteCachedFile(pli.uri);
                    else {
                        Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.FROM_URI", pli.uri);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
        default:
            // Groups 5 to 10 break out and are consumed; every other unknown group goes to super.
            if (groupId > 4 && groupId < 11)
                break;
            return super.onContextItemSelected(item);
        }
        // Every break above lands here, so a recognised group whose conditions failed still
        // consumes the event.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are built first, then saved state restored, then the launch intent read, and only
        // then is the playlist created or requested, because the playlist path depends on the
        // restored dialog flags and the auto-play values.
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio357280_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID lets the inflated root keep the id from its own layout; if inflation yields
            // nothing the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        ImageButton button;

        // Play and pause are cached in fields because updatePlayButtons toggles them often; the
        // other buttons are looked up once for their listeners.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The recycler is used below without a null check, so the layout must contain it. Fixed
        // size declares that adapter changes do not change the RecyclerView's own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoId == -1)
            appInfoId = AppInfo.getAppNameResId(this);

        // dialogCleared is set when a track info dialog or a pending lookup is being restored;
        // either one makes the playlist load below use a maximum age of 0.
        boolean dialogCleared = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            dialogCleared = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                dialogCleared = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status is shown at once, before any service connection.
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is wanted only on a first launch that did not come from a
        // notification, so rotation or returning from the notification does not restart playback.
        autoPlayFirst = (savedInstanceState == null && !fromNotification);

        // When the manager is idle the playlist is produced now. Otherwise the running load or
        // expansion answers through PlaylistManagerReceiver, and only the flags and the refresh
        // animation are set up here.
        if (!Audio357280_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio357280_track_types, R.array.Audio357280_track_files);
            if (playlistIsExpandable) {
                // Expandable lists show the refresh action; the load answer arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                needRefreshAction = true;
                // maxAge is 0 when restoring with a dialog, otherwise one day.
                loadPlaylistFile(showingTrackInfo || dialogCleared ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays with the
                // stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheFile = "Audio357280/playlist_826143_495624_357280";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio357280_track_files,
                        R.array.Audio357280_track_titles, R.array.Audio357280_track_descriptions, R.array.Audio357280_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The flags are only re-derived on a fresh launch; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio357280_track_types, R.array.Audio357280_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio357280_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);

        // The rotation at creation time is recorded.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and cached; onPrepareDialog fills them on every show.
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The view is kept in a field because onPrepareDialog and onSaveInstanceState read it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        // An indeterminate spinner while the lookup runs. Cancelling it stops the task with
        // interruption, forgets the item and removes the dialog, so the next showDialog builds it
        // afresh and prepares a new lookup.
        case DIALOG_GET_TRACK_INFO: {
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            return dlg;
        }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is forced into the toolbar or removed. The refresh item is kept only
        // when needRefreshAction is set, and storing it lets a refresh animation requested earlier
        // start now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The view is found lazily and cached; when it is missing the text is dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Central guard: most playback UI updates and service commands here apply only while the
     * service plays a list that isSame reports equal to ours.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and later comparisons
     * still see it.
     */
    private void setTitleText(String statusText) {
        this.statusText = statusText;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(statusText);
    }

    /**
     * Moves the current index first, so the row is selected even without a service. Playback
     * starts only when the adapter has an item at the index and the service exists: the playlist
     * is handed over and a play intent sent.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.flags = 0;
            audioService.setPlaylistDirty(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // show the new now-playing text.
            titleView = null;
            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // refreshes the controls instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Re-finds the seek bar on every call, because onStop drops it. With our list playing, the
     * controls reflect the service's track; otherwise everything is reset to the idle state and
     * the list redrawn. Nothing happens without a seek bar in the layout.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The range is the track duration in the same units as getCurrentPosition, so
                    // progress maps directly to a seek target.
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the title is unset or
                    // shows no_track, so an error message put there by a broadcast survives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1)
                        time = TimeFormatter.format(duration);
                    setTotalTimeText(time);
                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else seekBar.setProgress(0);
                // Only user drags are forwarded, and the seek reaches the service only while it
                // plays our list; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the event type to use for type-specific events.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 means none; otherwise the control bar takes the toolbar color. The text
        // color then recolors every control.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * -1 takes the text color of the toolbar theme, and with no theme attribute controlColor keeps
     * its previous value. dimmedColor derives from controlColor through the theme, or equals it
     * without one. Play, pause, prev, next and the time texts use controlColor; shuffle and repeat
     * start dimmed, and their update methods brighten them for active modes.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int theTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theTheme != 0) {
                controlColor = ThemeUtils.getToolbarTextColor(ThemeUtils.createThemedContext(this, theTheme));
            }
        } else {
            controlColor = textColor;
        }
        dimmedColor = controlColor;
        int theTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (theTheme != 0) {
            dimmedColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theTheme), controlColor);
        }
        ImageView ctrl = findViewById(R.id.play);
        if (ctrl != null)
            ctrl.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ctrl = findViewById(R.id.pause);
        if (ctrl != null)
            ctrl.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView text = findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(controlColor);

        text = findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(controlColor);

        ctrl = findViewById(R.id.prev);
        if (ctrl != null)
            ctrl.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ctrl = findViewById(R.id.next);
        if (ctrl != null)
            ctrl.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ctrl = findViewById(R.id.indicator_shuffle);
        if (ctrl != null)
            ctrl.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);

        ctrl = findViewById(R.id.indicator_repeat);
        if (ctrl != null)
            ctrl.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);

        text = findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(controlColor);
    }

    /**
     * Asks the playlist manager service to expand the track resources into a full playlist and
     * save it. The settings reach the manager through the static setCurrentPlaylist handoff, done
     * before startService; resource ids and file name travel in the intent. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357280_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheFile = "Audio357280/playlist_826143_495624_357280";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The handoff is set before the service is started, so the manager finds it when it
        // handles the intent.
        Audio357280_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357280_track_files);
        expandIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357280_track_titles);
        expandIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357280_track_descriptions);
        expandIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357280_track_types);

        expandIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILENAME", "Audio357280_playlist.json");
        expandIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * stored scroll position.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio357280));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // Defaults to the top when no position was stored by savePlaylistPosition.
            int pos = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }

        // Auto-play follows the same rules as onServiceConnected: an explicit index first, else
        // the first track, only while the service is stopped or paused on another list. Without a
        // service both flags stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrent = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirst) {
                boolean isCurrent = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(0);
            } else return;
            // Reached after either branch, so the first track is not started again on a later
            // call; with nothing to auto-play the method returned above with autoPlayFirst already
            // false.
            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The list position uses getPreferences,
     * which belongs to this activity alone.
     */
    private static SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences("com.dalrinor.ruthsahanayathebestsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with valueOf, defaulting to OFF when nothing is stored; valueOf
     * throws on a name that is not a RepeatMode. The fallback to the playlist, then the service,
     * then OFF is taken only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs(this);
        Playlist.RepeatMode mode;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as default under the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs(this);
        Playlist.ShuffleMode mode;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The first fully visible row is stored, and 0 when no row is fully visible. commit()
     * writes synchronously, which matters because this runs from onPause.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);

                    // The player state and current track are written alongside the position when a
                    // playlist exists.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track of the
     * service's playlist selected when both playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Playlist.resetComparison() runs before any comparison, so matches() and isSame()
                // see the synchronized state.
                Playlist.resetComparison();
                // When the service's list matches this.playlist, the index search is skipped; the
                // callers here pass that same field. Otherwise a list isSame rejects ends the
                // method without handing anything over, and an equivalent list gets its current
                // index located.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSame(newPlaylist))
                        return;
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing. Otherwise the item is searched in the new list, first as
                    // an item, then by uri; a track at index 3 of the old list that sits at 5 in
                    // the new one gives index 5.
                    if (currentIndex == -1 || !AudioItem.isSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem itemToFind = audioService.getCurrentItem();
                        if (itemToFind != null) {
                            currentIndex = newPlaylist.indexOf(itemToFind);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(itemToFind.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's index as it is.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The player state is copied so the new list reports what the service is doing.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // flags is reset each time the service is given a playlist, as is done everywhere
            // else in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.flags = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Receives the service's local broadcasts between onStart and onStop. Each one is ignored
     * unless the service plays our list, so another list's playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Is current playlist the playing playlist?
            if (!isPlayingPlaylist())
                return;
            if ("com.dalrinor.ruthsahanayathebestsongs.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.STATE");
                intent.getIntExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names no PlayerState.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(s);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time,
                    // since no position is known yet.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped by onStop, so it is looked up again.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing:
                        // A full refresh reads duration and position and starts the progress loop.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    default:
                        break;
                }
                // Row states may change with any state, so the list is redrawn each time.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalrinor.ruthsahanayathebestsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalrinor.ruthsahanayathebestsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalrinor.ruthsahanayathebestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty one is blanked while the service is
                // stopped and the title shows something other than no_track, matching the Stopped
                // case above.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    title = "";
                setTitleText(title);
            } else if ("com.dalrinor.ruthsahanayathebestsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalrinor.ruthsahanayathebestsongs.broadcast.ERROR".equals(action)) {
                // Errors replace the title text when they carry a message.
                String msg = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTitleText(msg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's answers to load, expand and save requests, and adopts any
     * playlist it produced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before the field is
                // replaced: true when the service has no list or plays our old one.
                boolean start = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSame(playlist))
                        start = true;
                }

                // The stored modes are read before the swap and written onto the loaded list, so
                // the preferences win over the modes kept in the file.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist resultPlaylist = Audio357280_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager.
                    savePlaylist();
                    if (start) {
                        // start is only true when audioService was non-null at the check above.
                        audioService.setPlaylist(playlist);
                        audioService.flags = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: expand from the resources instead, which answers with
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED without a save here, since expandPlaylist asked
                // the manager to save after expanding.
                boolean start = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSame(playlist))
                        start = true;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist resultPlaylist = Audio357280_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (start) {
                        audioService.setPlaylist(playlist);
                        audioService.flags = 0;
                    }
                }
                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus. Only an
                    // expansion error stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Settings.System.canWrite exists from Android M; on earlier versions the method reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Stores the pending sound request and explains the need. OK opens the system write-settings
     * screen for this package, whose return arrives in onActivityResult with RQ_WRITE_SETTINGS;
     * any other button or a cancel drops the request.
     */
    private void requestWriteSettings(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalrinor.ruthsahanayathebestsongs"));
                            startActivityForResult(intent, RQ_WRITE_SETTINGS);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; a cancel goes
     * to the separate listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create().show();
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast is created once with LENGTH_SHORT
     * and only its text replaced afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Updates the visible state of the shuffle mode indicator
     * @param mode The current shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only brightens the current icon; SEQUENTIAL and any other value restore the
            // shuffle icon and dim it.
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to our list, which is reshuffled when shuffle turns on, and to the service's
     * list. The service's list is shuffled as well unless hasSameOrder reports it already matches
     * ours. The mode is then stored with commit and the toast shown when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameOrder(playlist))
                    p.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs(this);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            // ALL_TRACKS and ONE_TRACK show their icons in the full control color; OFF and any
            // other value show the plain repeat icon dimmed.
            switch (mode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode through its setter and our list through its field; the stored
     * value is what getRepeatMode returns afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs(this);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /** Drops the track-info lookup in progress. */
    void resetTrackInfo() {
        metadataTask = null;
        gettingTrackInfo = null;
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

    /**
     * Called from metadata callbacks, possibly off the main thread. The lookup state is cleared at
     * once, and the dialog work is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem pli, final LoadResult metadata) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcastMetadata = "";
                    // Without metadata only the item title is shown. With it, a non-empty stream
                    // title follows after a blank line, so "Radio" and "Song" give "Radio", an
                    // empty line, then "Song". Status, listener counts and bitrate form the
                    // shoutcast section, one per line.
                    if (metadata == null || metadata == LoadResult.empty()) {
                        trackInfoTitle = pli.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ? pli.title + separator + separator + metadata.getStreamTitle() : pli.title;
                        shoutcastMetadata = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastMetadata;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pli.description;
                    trackInfoScrollY = 0;
                    // The progress dialog was removed first; setting this flag before showDialog
                    // lets onPrepareDialog fill the view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(pli.uri);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // Scroll position and current track are saved synchronously on every pause.
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For DIALOG_TRACK_INFO each section's heading, divider and text are shown only when its
        // field is non-empty, and an empty title shows track_has_no_title. For
        // DIALOG_GET_TRACK_INFO the lookup starts here, so it also restarts after recreation when
        // gettingTrackInfo was restored.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Read into a final local for the callbacks below.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams are queried through LiveStreamInfoTask only when their source
                // differs from lastBad7Html. Otherwise the info is shown right away with empty
                // metadata.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        gettingTrackInfo = item;
                        MetadataTask.Callback callback = new MetadataTask.Callback() {
                            @Override
                            public void onMetadataReady(LoadResult metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Live streams are queried by uri.
                        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                gettingTrackInfo = item;
                MetadataTask.Callback callback = new MetadataTask.Callback() {
                    @Override
                    public void onMetadataReady(LoadResult metadata) {
                        showTrackInfo(item, metadata);
                    }
                };
                // Assets are read from the app package, under the playlist folder when one is set;
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    metadataTask = task;
                    try {
                        String source = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // An unreadable asset still shows the info dialog, with empty metadata.
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, LoadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is looked up by uri.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                metadataTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // With no item to look up, the progress dialog is removed; posting defers the removal
            // until the current showDialog call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Reconciles each cache entry of the shown playlist with the cache settings and with the files
     * on disk. An available entry stays available only with caching on and its file present. A
     * DOWNLOADED entry becomes available under the same conditions and is reset to NONE otherwise.
     * "changed" asks onPostExecute to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, since the background code dereferences it without a
         * check.
         */
        Audio357280 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run.
                boolean cacheEnabled = CachePreferences.isCacheEnabled(), autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingOurPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // For a list other than ours an empty item stands in; isActiveItem only
                    // matters together with playingOurPlaylist below.
                    AudioItem currentItem = playingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked per row, so onStop's cancel ends the loop at the
                        // next item.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String sourceUri = item.uri;
                        boolean isActiveItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(sourceUri)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(sourceUri);
                            if (ci.marked) {
                                // A marked entry loses its mark when caching is off or its file is
                                // gone.
                                if (!(cacheEnabled && activity.canUseCache(ci.cachePath))) {
                                    activity.audioCacheService.setDownloaded(sourceUri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry is marked when usable and reset to NONE
                                // otherwise; both count as a change.
                                if (cacheEnabled && activity.canUseCache(ci.cachePath))
                                    activity.audioCacheService.setDownloaded(sourceUri, true);
                                else
                                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = ci.state;
                            // QUEUED entries are queued again only when auto-download is on and the
                            // item is cacheable and not a live stream.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming mark on any row that is not the active
                                // track of our list is stale and becomes STOPPED.
                                if (!playingOurPlaylist || !isActiveItem) {
                                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The active row takes the live service state: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped service leaves it untouched.
                        if (playingOurPlaylist && isActiveItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying())
                                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            else if (activity.audioService.isPaused())
                                state = CacheItem.CacheState.PAUSED;
                            else continue;
                            activity.audioCacheService.setStatus(sourceUri, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the marked and downloaded reconciliation
                    // runs; playback marks are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String sourceUri = item.uri;
                        if (activity.audioCacheService.hasItem(sourceUri)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(sourceUri);
                            if (ci.marked) {
                                if (!cacheEnabled || !activity.canUseCache(ci.cachePath))
                                    activity.audioCacheService.setDownloaded(sourceUri, false);
                                else continue;
                                changed = true;
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.canUseCache(ci.cachePath))
                                    activity.audioCacheService.setDownloaded(sourceUri, true);
                                else
                                    activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn on the main thread only when something changed and the task was
            // not cancelled.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Determines if the cached file with the given name exists.
     */
    private boolean canUseCache(String fileName) {
        // The name is resolved through the cache service, so without it nothing is usable; a null
        // or empty name is rejected too.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // For expandable lists the manager's stored status decides the refresh on return: EXPANDED
        // runs the expansion again, SAVED reloads the file with a one-day maximum age, and any
        // other status does nothing here.
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio357280_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys mirror those read in onCreate. The scroll offset is taken from the live dialog view
        // at this moment, so it is only updated while the dialog is showing.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // Save update status
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service once per start and registers the three receivers, each only if
        // not already registered; onStop reverses both. Without a service the final refresh shows
        // the idle state, and onServiceConnected refreshes again.
        super.onStart();
        playerSourceType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent names the service to bind with BIND_AUTO_CREATE.
            Intent playIntent = new Intent("com.dalrinor.ruthsahanayathebestsongs.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dalrinor.ruthsahanayathebestsongs.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.ruthsahanayathebestsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved on stop when the manager reports it as not up to date. The
     * service is unbound once a bind was requested. View references are dropped so the
     * next onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistIsExpandable && !Audio357280_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a requested binding is unbound, since unbindService throws IllegalArgumentException
        // for a connection that is not bound.
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // A running refresh animation stops; startProgressWhenReady is cleared with it.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled with interruption and the service reference dropped before
        // the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout to the base activity's setup.
        setContentView(R.layout.audio_main);
    }

    /** Saves the playlist file.
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static handoff, set before the service
        // starts; the answer arrives as PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.action.SAVE", null, this, Audio357280_PlaylistManager.class);
        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILENAME", "Audio357280_playlist.json");
        Audio357280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Requests loading the playlist file
     * @param maxAge The maximum age in milliseconds of the playlist file
     */
    private void loadPlaylistFile(long maxAge) {
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.action.LOAD", null, this, Audio357280_PlaylistManager.class);
        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILENAME", "Audio357280_playlist.json");
        intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void stopBlinking() {
        // Needs the time view to have been found already; it is made visible because the blink may
        // have stopped on its hidden phase.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Play and pause are swapped so exactly one shows. A playing service counts only when it
        // plays our list, so another list's playback shows Play here.
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean differsFromLastBadHtml(String trackUri) {
        // A null uri gives false; otherwise true unless equal, so every non-null uri differs while
        // lastBad7Html is null.
        return trackUri != null && !trackUri.equals(lastBad7Html);
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered, and onCreateOptionsMenu starts it
        // once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        // Also clears a deferred request so a later menu creation does not start the animation.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries that match the stored shuffle and repeat
        // modes are checked.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleSubmenuItem = shuffleMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubmenuItem != null)
                    shuffleSubmenuItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int repeatSubmenuItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ALL_TRACKS:
                        repeatSubmenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatSubmenuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSubmenuItem = repeatMenu.findItem(repeatSubmenuItemId);
                if (repeatSubmenuItem != null)
                    repeatSubmenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // retVal false passes the item on to super, which also receives every unknown id.
        boolean retVal = true;
        Intent intent;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // The current row is found only when the service plays our list and has a track.
            int currentRow = isPlayingPlaylist() && audioService.hasTrack() ? playlist.indexOf(audioService.getCurrentItem()) : -1;
            if (currentRow >= 0)
                layoutManager.scrollToPosition(currentRow);
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Repeat entries need a playlist, otherwise super handles them.
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else retVal = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else retVal = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else retVal = false;
            break;
        // Shuffle entries change the mode and still pass the item to super.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            retVal = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            retVal = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.refresh:
            // The scroll position is saved before the list is expanded and replaced.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.share:
            // Prefers the service's now-playing text, with the uri of a web link appended; without
            // a service track it describes our current item; an empty result falls back to the app
            // name. The service's text is used even when it plays another list.
            String result = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    result = getString(R.string.listening_to, title);
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isWebLink()) {
                    if (result.length() > 0)
                        result = result + " ";
                    result = result + item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                result = describeItem(playlist.getCurrentItem());
            }
            if (result.length() == 0)
                result = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, result);
            startActivity(intent);
            break;
        default:
            retVal = false;
            break;
        }
        if (!retVal)
            retVal = super.onOptionsItemSelected(item);
        return retVal;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types from requestSetSound, and a granted first result sets
        // the pending sound. The pending fields are cleared afterwards for every code, including
        // those passed to super.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones telephony hardware; each failure shows a toast and returns.
     */
    private void setSound(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio357280.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    boolean hasMobile = hasCellular();
                    if (!hasMobile && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work, given the item, the playlist folder and
                    // the sound type.
                    Intent intent = new Intent(Audio357280.this, SetRingtoneService.class);
                    intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalrinor.ruthsahanayathebestsongs.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio357280.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types have names, and any other type throws
        // IllegalArgumentException; the callers here pass only those three.
        int soundId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundId);
    }

    private boolean hasCellular() {
        // A missing TelephonyManager counts as cellular; otherwise any phone type other than NONE
        // does.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
