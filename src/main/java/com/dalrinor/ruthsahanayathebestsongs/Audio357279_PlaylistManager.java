/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. The intent's action picks the branch in onHandleIntent. Load reads a
 * file through a PlaylistLoader, expand merges resource string arrays into the in-memory playlist
 * through a PlaylistExpander, and save writes the current playlist out. The last loaded or
 * expanded playlist lives in a static field shared with other components, and every status change
 * is persisted to private SharedPreferences so the static helpers can query progress from any
 * context. Cancel intents are acted on in onStartCommand, on the main thread, so they can reach
 * work already running on the worker thread.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357279_PlaylistManager extends IntentService {

	private static final String BROADCAST_PREFIX = "com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.";

	static final String Action_LoadPlaylist =  "com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.action.LOAD";
	static final String Action_ExpandPlaylist = "com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.action.EXPAND";
	static final String Action_SavePlaylist = "com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.action.SAVE";
	static final String Action_CancelPlaylist = "com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager.action.CANCEL";

	private static final String Broadcast_PlaylistLoaded = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String Broadcast_PlaylistError = BROADCAST_PREFIX + "broadcast.ERROR";
	private static final String Broadcast_PlaylistNotLoaded = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String Broadcast_PlaylistSaved = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String Broadcast_PlaylistExpanded = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extras use a different prefix from actions and broadcasts, so senders and receivers must
	 * refer to these constants rather than rebuild the strings.
	 */
	private static final String Extra_Filename = EXTRA_PREFIX + "extra.FILENAME";
	private static final String Extra_Status = EXTRA_PREFIX + "extra.STATUS";
	private static final String Extra_FilesResId = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String Extra_TitlesResId = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String Extra_DescriptionsResId = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String Extra_TrackTypesResId = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Zero or a negative value turns off the freshness check in loadPlaylist; when the extra is
	 * absent, the load branch falls back to DEFAULT_MAX_AGE_MILLIS.
	 */
	private static final String Extra_MaxAgeMillis = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String Extra_PlaylistId = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String Extra_SaveAfterExpanding = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String STATE_PREFS = "com.dalrinor.ruthsahanayathebestsongs.Audio357279.PlaylistManager";
	private static final String Prefs_Key_Status = "STATUS";

	// 24 hours
	private static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * Assigned in onCreate; local broadcasts reach only receivers registered in this process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// So that we don't need to read the playlist in from a file in each Activity, save it here.
	private static Playlist currentPlaylist = null;

	/**
	 * Set by a cancel intent and checked by the load and expand branches; nothing here sets it
	 * back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast report
	 * it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getBroadcastPrefix() {
		return BROADCAST_PREFIX;
	}

	/**
	 * Passes a max age of 0, so the file is read whatever its creation time.
	 */
	static Intent newLoadIntent(final Context ctx, final String playlistFile) {
		Intent intent = new Intent(Audio357279_PlaylistManager.Action_LoadPlaylist, null, ctx, Audio357279_PlaylistManager.class);
		intent.putExtra(Audio357279_PlaylistManager.Extra_Filename, playlistFile);
		intent.putExtra(Audio357279_PlaylistManager.Extra_MaxAgeMillis, 0l);

		return intent;
	}

	/**
	 * Returns null when the load was cancelled or failed, the data is stale, the file is
	 * missing, or reading fails. The cancelled case leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(final String playlistFile, final long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment the load began. For example, a file created
				// 1,000 ms before start with the default limit of 86,400,000 ms counts as fresh.
				final long start = System.currentTimeMillis();
				loader.load(Audio357279_PlaylistManager.this, playlistFile);
				// A cancelled load returns null without touching the status; onHandleIntent then
				// sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				if (0 < maxAgeMillis) {
					// A creationTime later than start gives a negative age, which takes the STALE
					// branch below.
					long age = start - loader.creationTime;

					// Age >= 0 means the playlist is good.
					// Also, check if it's been too long.
					// Treat negative ages as a mistake and assume the playlist is stale.
					if ((0 <= age) && (age <= maxAgeMillis)) {
						playlist = loader.read(Audio357279_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else {
					playlist = loader.read(Audio357279_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, which differs from ERROR_LOADING, so
				// receivers can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
		if ((null != sp) && sp.contains(Prefs_Key_Status)) {
			status = PlaylistStatus.valueOf(sp.getString(Prefs_Key_Status, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Replaces the shared playlist that the expand and save actions start from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio357279_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in the error branch
	 * with ERROR_SAVING. An IOException from save ends there as well.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {

		boolean saved = false;

		if ((null != playlist) && (null != playlistFile) && (!"".equals(playlistFile))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds this saving loader, and onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(Audio357279_PlaylistManager.this, playlistFile);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (saved) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio357279_PlaylistManager.Broadcast_PlaylistSaved);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio357279_PlaylistManager.Extra_Filename, playlistFile);
			broadcaster.sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			Audio357279_PlaylistManager.this.broadcastError(playlistFile, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		SharedPreferences sp = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor ed = sp.edit();
			if (null != ed) {
				ed.putString(Prefs_Key_Status, s.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(String playlistFile, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio357279_PlaylistManager.Broadcast_PlaylistError);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries the status the caller just set, such as ERROR_SAVING or
		// CANCELLED_EXPANDING, and this is how receivers tell causes apart.
		broadcast.putExtra(Audio357279_PlaylistManager.Extra_Status, status.name());
		if (null != playlistFile)
			broadcast.putExtra(Audio357279_PlaylistManager.Extra_Filename, playlistFile);
		if (null != playlistId)
			broadcast.putExtra(Extra_PlaylistId, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last recorded state even when
	 * the service is not running.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	public Audio357279_PlaylistManager() {
		super("Audio357279_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish.
		if (status != PlaylistStatus.SAVING) {
			if ((null != loader) && (loader.isRunning() || loader.isPending())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (null != intent) {
			String action = intent.getAction();

			if (Action_LoadPlaylist.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String playlistFile = intent.getStringExtra(Audio357279_PlaylistManager.Extra_Filename);
				// newLoadIntent always supplies 0 here; the 24-hour default applies only to
				// intents built without this extra.
				long maxAgeMillis = intent.getLongExtra(Audio357279_PlaylistManager.Extra_MaxAgeMillis, DEFAULT_MAX_AGE_MILLIS);

				if ((null == playlistFile) || ("".equals(playlistFile))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					Audio357279_PlaylistManager.this.broadcastError(playlistFile, null);
					return;
				}

				Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);

				// Checked after loadPlaylist returns, so a cancellation overrides whatever status
				// the load recorded.
				if (cancelled || (null != loader && loader.isCancelled())
						|| (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					Audio357279_PlaylistManager.this.broadcastError(playlistFile, null);
					return;
				}

				if (null != playlist) {
					if (null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio357279_PlaylistManager.Broadcast_PlaylistLoaded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast goes out, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Audio357279_PlaylistManager.Extra_Filename, playlistFile);
						broadcastIntent.putExtra(Audio357279_PlaylistManager.Extra_PlaylistId, playlist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Sent for STALE, NOT_FOUND and ERROR_LOADING; the status extra says which.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio357279_PlaylistManager.Broadcast_PlaylistNotLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Extra_Status, status.name());
					broadcastIntent.putExtra(Extra_Filename, playlistFile);

					broadcaster.sendBroadcast(broadcastIntent);
				}

			} else if (Action_ExpandPlaylist.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot of the shared playlist, so a setCurrentPlaylist call during
				// expansion does not change the base used here.
				Playlist startingPlaylist = currentPlaylist;
				if (null == startingPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A missing id defaults to 0, which is passed straight to getStringArray; callers
				// must supply all four array ids.
				int filesResId = intent.getIntExtra(Audio357279_PlaylistManager.Extra_FilesResId, 0);
				int titlesResId = intent.getIntExtra(Audio357279_PlaylistManager.Extra_TitlesResId, 0);
				int descriptionsResId = intent.getIntExtra(Audio357279_PlaylistManager.Extra_DescriptionsResId, 0);
				int trackTypesResId = intent.getIntExtra(Audio357279_PlaylistManager.Extra_TrackTypesResId, 0);
				String locationFilename = intent.getStringExtra(Audio357279_PlaylistManager.Extra_Filename);

				// Only an empty filename turns saving off. With a null filename and the flag set,
				// savePlaylist runs, rejects the null, and broadcasts an ERROR_SAVING error after
				// the expanded broadcast.
				boolean saveAfterExpanding = (!"".equals(locationFilename)
						&& intent.getBooleanExtra(Audio357279_PlaylistManager.Extra_SaveAfterExpanding, false));

				Playlist playlist = null;

				// A cancelled expansion reports CANCELLED_EXPANDING once and ends here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, startingPlaylist.id);
					return;
				} else if (startingPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								startingPlaylist.id, startingPlaylist.name);
						if (null != expander) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// The expander is seeded with the current playlist's arrays before
							// expand receives the resource arrays.
							expander.fileNames = startingPlaylist.fileNames;
							expander.titles = startingPlaylist.titles;
							expander.descriptions = startingPlaylist.descriptions;
							expander.trackTypes = startingPlaylist.trackTypes;

							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expand is reported here instead of as a result.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, startingPlaylist.id);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before the static field is
					// replaced and the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio357279_PlaylistManager.Broadcast_PlaylistExpanded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Audio357279_PlaylistManager.Extra_PlaylistId, playlist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}

					// Saving comes after the expanded broadcast, so receivers see
					// PLAYLIST_EXPANDED before the saved or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, locationFilename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, startingPlaylist.id);
				}

			} else if (Action_SavePlaylist.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(Audio357279_PlaylistManager.Extra_Filename);
				savePlaylist(currentPlaylist, filename);
			} else if (Action_CancelPlaylist.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a running loader or
	 * expander at once instead of waiting behind the current job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();

			if (Action_CancelPlaylist.equals(action)) {
				cancelled = true;
				if (null != loader)
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				if (null != expander)
					expander.cancel();
				// stopSelf with no start id asks the service to stop even if other intents are
				// still queued; the cancel intent itself is still passed on to
				// super.onStartCommand below.
				stopSelf();
			}

		}

		return super.onStartCommand(intent, flags, startId);
	}

}
