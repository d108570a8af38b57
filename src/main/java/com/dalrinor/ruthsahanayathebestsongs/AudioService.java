/*
 * Plays one playlist at a time with a single MediaPlayer, driven by start intents and by direct
 * calls from bound screens. A PLAY for a playlist it doesn't hold, or holds out of date, is parked
 * as pending and fires that playlist's load intent. The manager then calls the static
 * onPlaylistLoaded, which finds the live service through the static instance and finishes on the
 * main thread. Each track goes through release, new player, set source, prepareAsync, and then
 * onPrepared starts it; onCompletion advances through the playlist. Every state change is mirrored
 * into the playlist, broadcast locally and shown in the foreground notification.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands it. It is started with the actions below
 * and bound by the screens, which then call it directly; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused have a player
     * that may be asked for position or length.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Prefix of every action, extra and broadcast name below, so senders and receivers must build
     * their names with the same prefix.
     */
    private static final String P = "com.dalrinor.ruthsahanayathebestsongs.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREV = P + "audio.action.PREV";
    /**
     * Channel for the playback notification; onCreate creates it on Android O and later, where
     * notifications need a channel.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, which the playlist managers' hooks reach. */
    private static AudioService instance;

    /** Tracks started since a screen last handed the playlist over. */
    public int flags;

    private Playlist playlist;
    /**
     * While true, a PLAY for the held playlist's id reloads it through the manager instead of
     * playing the held copy.
     */
    private boolean playlistDirty;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Change it only through setState, so that the playlist copy, the broadcast and the
     * notification follow.
     */
    private PlayerState state = PlayerState.Stopped;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    /**
     * Id that a PLAY waits for, null when none waits; pendingIndex and pendingLoadIntent belong to
     * the same request.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static so that the managers' static hooks can reach the running service; onDestroy
        // clears it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Main-looper handler: the static hooks post their work here, so playlist and player
        // fields are touched on the main thread.
        handler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the field only while it still points at this service, so a later instance stays
        // reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder wrapping this service, through which screens make the direct
        // calls below.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 names no track: play() then resumes a paused track or restarts the current one.
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
            // Example: holding playlist A, a PLAY for B, or for A after A was marked dirty, takes
            // this branch; a PLAY for a clean A, or one with no id, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id) || playlistDirty)) {
                // Another playlist: its manager loads it and hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingLoadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
                String title = intent.getStringExtra(P + "extra.TITLE");
                if (title != null) {
                    // Shows the awaited track's title before the playlist arrives and the real
                    // now-playing text is sent.
                    broadcastNowPlayingText(title);
                }
                sendPendingLoad();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stop() only releases the player; stopSelf ends the started service, though bound
            // screens keep it alive until they unbind.
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // A manual advance wraps at the end, so any non-empty playlist moves on; without a
            // playlist nothing happens.
            if (playlist != null && playlist.advance(Playlist.TriggerType.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack();
            }
        }
        // Not sticky: a killed process does not bring the service back with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Fires the intent that asks the waiting playlist's manager to load it; a cancelled intent is
     * broadcast as an error and the request stays pending.
     */
    private void sendPendingLoad() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                broadcastError(e.toString());
            }
        }
    }

    /** A manager loaded a playlist: one that a PLAY waits for is played. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the posted runnable works on this service even if instance
        // changes meanwhile.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Loads that nobody waits for, or of another id, are dropped; clearing the
                    // pending id means a second load of the same id doesn't play again.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.playlistDirty = false;
                        // The track count starts afresh for the newly handed-over playlist.
                        service.flags = 0;
                        // Goes through play(), so the same resume and index rules apply as for an
                        // immediate PLAY.
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * A manager expanded the playlist anew: the copy held here is out of date, and a PLAY waiting
     * for it loads the new one once the manager has saved it.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null && expanded.id != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the held copy with the same id goes stale; another playlist's expansion
                    // leaves it alone.
                    if (service.playlist != null && expanded.id.equals(service.playlist.id)) {
                        service.playlistDirty = true;
                    }
                    // The stored load intent is fired again; pendingIndex stays that of the
                    // original PLAY.
                    if (expanded.id.equals(service.pendingPlaylistId)) {
                        service.sendPendingLoad();
                    }
                }
            });
        }
    }

    private void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Resumes rather than restarts only when paused on a live player and the request names no
        // track or the current one.
        if (state == PlayerState.Paused && player != null && (index < 0 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // An out-of-range index, -1 included, is ignored by setCurrentIndex, so the current track
        // starts again from its beginning.
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        // Releasing first makes late callbacks of the old player fail the mp == player checks.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // No valid current index, as in an empty playlist, ends playback instead of building a
        // player.
        if (currentItem == null) {
            stop();
            return;
        }
        // Counts every track started, including automatic advances and repeats of one track.
        flags++;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset tracks lie in the playlist's folder among the app's assets; the
                // descriptor's offset and length pick the file out of the package.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer leaves closing the descriptor to the caller, which may do so once
                // setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Broadcasts go out before prepareAsync, so screens update while the track is still
            // preparing.
            broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
            broadcastNowPlayingText(getNowPlayingText());
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stop();
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // Preparing and Stopped ignore a pause, so a pause during preparation is lost and
        // onPrepared still starts the track.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // The playlist and its index stay, so a later play(-1) starts the same track again.
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already released and replaced are ignored.
        if (mp == player) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // The automatic trigger lets the repeat mode decide: ONE_TRACK replays the index, OFF
            // stops after the last track, ALL_TRACKS wraps.
            if (playlist != null && playlist.advance(Playlist.TriggerType.AUTOMATIC)) {
                startTrack();
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastError(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so that anything reading the playlist sees the player state without asking
            // the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", newState.name());
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
        // Playing puts the service in the foreground with the notification; Paused and Stopped
        // drop it; Preparing leaves it as is, so the notification lasts through the gap between
        // two tracks.
        if (newState == PlayerState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState != PlayerState.Preparing) {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOngoing(true)
                .setShowWhen(false);
        // Without a screen class, tapping the notification does nothing.
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one PendingIntent,
            // updated with the latest screen class.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(P + "extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Local broadcasts match categories like any IntentFilter, so receivers must list the
        // default category to get these.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Marks the playlist held here as out of date, or, with false, as up to date. */
    public void setPlaylistDirty(boolean dirty) {
        playlistDirty = dirty;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean hasTrack() {
        // Preparing counts as no track, because the player may not yet report a position or a
        // length.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the track comes over the network rather than from the app's files. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An item with an empty or null title shows its URI instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** The position in milliseconds, -1 when unknown. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // The broadcast carries the requested position, not where the player lands.
            player.seekTo(position);
            Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
            intent.putExtra(P + "extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Written straight into the playlist, so the next automatic advance uses it.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
