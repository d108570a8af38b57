/*
 * Loads, expands and saves one shared playlist in the background, handling one request intent at a
 * time on the IntentService worker thread. Each step writes its status to private
 * SharedPreferences, so other components can ask readStatus and its helpers even when the service
 * is not running. Results go out as local broadcasts whose action is the prefix plus a suffix. The
 * static currentPlaylist links the steps: a load or expand replaces it, expand needs one already
 * loaded, and save writes it out. A cancel intent is acted on in onStartCommand on the main thread
 * and sets flags that the worker checks.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357275_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.dalrinor.ruthsahanayathebestsongs.Audio357275.PlaylistManager.";
	private static final String PREFS_NAME = "com.dalrinor.ruthsahanayathebestsongs.Audio357275.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.";
	private static final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX
			+ "action.LOAD";
	private static final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX
			+ "action.SAVE";
	private static final String CANCEL_PLAYLIST_TASK_ACTION = ACTION_PREFIX
			+ "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String ACTION_SUFFIX_ERROR = "broadcast.ERROR";
	private static final String ACTION_SUFFIX_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_SUFFIX_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_SUFFIX_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SUFFIX_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	/**
	 * Max age used when a load intent lacks the max-age extra; createLoadIntent always puts 0,
	 * which turns the age check off.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives one service instance and is shared with callers through the getter
	 * and setter; it changes only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once set it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio357275_PlaylistManager() {
		super("Audio357275_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null,
				context, Audio357275_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Each of these checks reads the persisted status, not the instance field, so it works without
	 * a running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet; the stored text is always an enum name
	 * written by setStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pref.getString("STATUS",
						status.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When status is SAVING the loader field holds the saver, so it is left alone and the save
		// can finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (LOAD_PLAYLIST_ACTION.equals(action)) {
			// A null or empty filename ends with ERROR_LOADING before any file access.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					ONE_DAY_MILLISECS);

			if ((filename == null) || "".equals((filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist result = loadPlaylist(filename, maxAge);
			// A cancel that arrives while loading wins even over a non-null result:
			// currentPlaylist is kept and CANCELLED_LOADING is broadcast.
			if (!cancelled && ((loader == null) || !loader.isCancelled())
					&& ((expander == null) || !expander.isCancelled())) {
				if (result != null) {
					if (result != null) {
						final Intent i = new Intent();
						i.setAction(this.getActionPrefix()
								+ ACTION_SUFFIX_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(i);
					}
				} else {
					// A null result carries the status chosen by loadPlaylist (STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING if the loader was cancelled), so receivers learn
					// why.
					final Intent i = new Intent();
					i.setAction(this.getActionPrefix()
							+ ACTION_SUFFIX_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}

		} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
			// The four resource ids default to 0 when the extra is missing.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist origPlaylist = currentPlaylist;
			if (origPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String origPlaylistId = origPlaylist.id;
			final int trackFilesResId = intent.getIntExtra(
					EXTRA_FILES_RESOURCE_ID, 0);
			final int trackTitlesResId = intent.getIntExtra(
					EXTRA_TITLES_RESOURCE_ID, 0);
			final int trackDescriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving; a null filename with the flag set still reaches
			// savePlaylist, which then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist result = null;

			if (!cancelled) {
				if (origPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the original id and name and copies its metadata
						// before the four resource arrays are expanded into tracks.
						expander = new Playlist.PlaylistExpander(
								origPlaylist.id, origPlaylist.name);

						if (expander != null) {
							final String[] tracks = res
									.getStringArray(trackFilesResId);
							final String[] titles = res
									.getStringArray(trackTitlesResId);
							final String[] descs = res
									.getStringArray(trackDescriptionsResId);
							final String[] types = res
									.getStringArray(trackTypesResId);
							expander.author = origPlaylist.author;
							expander.genre = origPlaylist.genre;
							expander.description = origPlaylist.description;
							expander.imageUri = origPlaylist.imageUri;
							result = expander.expand(tracks, titles, descs, types).build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylist.id);
				return;
			}

			// A cancel during expand() is only seen once it returns; the built result is then
			// dropped and currentPlaylist stays the original.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			}

			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(result);
				if (result != null) {
					final Intent i = new Intent();
					i.setAction(this.getActionPrefix()
							+ ACTION_SUFFIX_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					i.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcaster.sendBroadcast(i);
				}
				// Saving runs in the same pass, so the status moves EXPANDED, then SAVING, then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylistId);
			}
		} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; null ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (CANCEL_PLAYLIST_TASK_ACTION.equals(action)) {
			// cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is still running; the cancel intent is still passed on and later ignored by
		// onHandleIntent.
		if (intent != null) {
			if (CANCEL_PLAYLIST_TASK_ACTION.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Time is taken before load, so age is measured from when loading began. Example: maxAge
	 * 86400000 and a playlist created two days earlier give age 172800000 > maxAge, so status is
	 * STALE and null is returned. A negative age counts as stale unless maxAge <= 0.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that was cancelled but did not fail leaves status at LOADING and
				// returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = now - loader.creationTime;

					if ((maxAge <= 0)
							|| ((playlistAge >= 0) && (playlistAge <= maxAge))) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist; a null playlist, a null or empty
	 * filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, 
			final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction(this.getActionPrefix()
							+ ACTION_SUFFIX_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * this returns; the field is what the broadcasts report.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries whatever setStatus stored just before; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(this.getActionPrefix() + ACTION_SUFFIX_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

}
