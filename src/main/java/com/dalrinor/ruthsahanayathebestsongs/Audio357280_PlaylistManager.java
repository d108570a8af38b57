/*
 * Runs playlist loading, expanding and saving on the single worker thread of an IntentService, one
 * queued intent at a time, and reports each result as a local broadcast. The playlist being worked
 * on sits in a static field, so it persists across service instances: load and expand replace it,
 * and expand and save read it. Every status change is written both to a volatile field and to
 * SharedPreferences, so other components can query progress through the static readStatus helpers
 * without a service instance. A cancel request is handled in onStartCommand on the main thread, so
 * it reaches a loader or expander that the worker thread is still running.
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

/**
 * Hintergrund-Service zum Laden, Expandieren und Speichern einer Playlist.
 * Das Ergebnis wird jeweils per lokalem Broadcast gemeldet, der aktuelle Status
 * wird in den SharedPreferences abgelegt.
 */
public class Audio357280_PlaylistManager extends IntentService {

    /**
     * The action names are private, so only code in this class can build intents that request
     * them.
     */
    private static final String ACTION_LOAD =
            "com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.action.CANCEL";
    // BROADCAST SPEZIFISCH
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist; EXTRA_STATUS then tells why, for example STALE or
     * NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for an empty filename, a cancellation, or a failed expand or save; it carries
     * EXTRA_STATUS and, when known, the filename or playlist id.
     */
    public static final String BROADCAST_PLAYLIST_ERROR =
            "com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.broadcast.ERROR";
    // BROADCASTING ERWEITERUNGEN
    public static final String EXTRA_PREFIX =
            "com.dalrinor.ruthsahanayathebestsongs.";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Takes effect only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The SharedPreferences file that holds the persisted status under the key "STATUS".
     */
    public static final String PREFS_NAME =
            "com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager";

    /**
     * Returns PREFS_NAME followed by a dot, not EXTRA_PREFIX.
     */
    public static String getPrefix() {
        return "com.dalrinor.ruthsahanayathebestsongs.Audio357280.PlaylistManager.";
    }


	/**
	 * Static, so it outlives a service instance; the static getters and setters let other classes
	 * read or replace it.
	 */
	private static Playlist currentPlaylist = null; // Aktuelle Playlist
    private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread, but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist reuses this same field.
	 */
	private volatile Playlist.PlaylistLoader loader; // Loader für aktuelle Playlist
	private volatile Playlist.PlaylistExpander expander;


    /**
     * Only onStartCommand sets this and nothing here clears it, so any later load or expand
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled; // Wird bei ACTION_CANCEL gesetzt

	/**
	 * The in-memory copy of the persisted status; broadcasts send this value in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Status der aktuellen Playlist


    /**
     * Erzeugt ein Intent, das eine gespeicherte Playlist im Hintergrund lädt.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357280_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness test, so a saved file of any age is accepted instead
        // of the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING, or
     * after a cancel. It leaves currentPlaylist alone so that onHandleIntent can first check for
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;
        // Wir erzeugen den Loader
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Wir merken uns die Lade-Zeit für ein gegeben Timeout
                long loadTimestamp = System.currentTimeMillis();

                // Laden aus der angegebenen Datei
                loader.load(this, filename);

                // A cancelled load returns null without setting a status; the caller reports
                // cancellation from the loader flags. A failed one is ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // Überprüfe ob das Ladeergebnis noch aktuell ist.
                long delta = loadTimestamp - loader.creationTime;

                // Example: with maxAge 86,400,000 and a loader creationTime 90,000,000 ms before
                // loading started, delta exceeds maxAge and the result is STALE. A negative delta,
                // meaning a creation time later than the load start, also counts as STALE.
                if ((maxAge > 0) && ((delta < 0) || (delta > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                } else {

                    // Lesen der Playlist
                    result = loader.read(this);

                    // Laden der Playlist erfolgreich
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fnf) {
                // This is caught before IOException because it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


	public Audio357280_PlaylistManager() {
		super("Audio357280_PlaylistManager");
	}

	/**
	 * Falls back to UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The same file name is used by setStatus.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {

		    if (settings.contains("STATUS")) {
			    // Enum.valueOf throws IllegalArgumentException if the stored text names no
			    // PlaylistStatus constant.
			    result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist pl) {
		Audio357280_PlaylistManager.currentPlaylist = pl;
	}


    /**
     * Requires a non-null playlist and a non-empty filename. On success it stores SAVED and
     * broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if ((filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Erzeugen des Loaders für die zu speichernde Playlist
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);

                        {   // Erzeugen Sie das Intent für das Speichern der Playlist

                            Intent intent = new Intent();

                            // Broadcast !!!
                            intent.setAction(BROADCAST_PLAYLIST_SAVED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            intent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(intent);
                        }
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The error broadcast carries the status last set, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast Fehlerhinweis.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * These helpers read only the persisted status, so any context can call them while the service
     * works on another thread.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is deliberately not
		// flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
			}
		}
		if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// ACTION: Playlist laden
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before being
				// widened to long.
				long defaultMilliSeconds = 1000 * 60 * 60 * 24;  // 1 Tag in Milli-Sekunden
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMilliSeconds );

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
				}

                Playlist playlist = loadPlaylist(filename, maxAge);

                // This is checked after loading finishes, so a cancel that arrives during a
                // successful load still discards the result and sends ERROR with
                // CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||  ( (expander != null) && expander.isCancelled()))  {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;

				}


				if (playlist != null){

                    if (playlist != null) {
                        Intent ii = new Intent();
                        // Broadcast !!!
                        ii.setAction(BROADCAST_PLAYLIST_LOADED);
                        ii.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is assigned before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist gets the new playlist.
                        Audio357280_PlaylistManager.currentPlaylist = playlist;
                        ii.putExtra(EXTRA_FILENAME, filename);
                        ii.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(ii);
                    }
                    return;

				} else {
					// Laden der Playlist ist nicht erfolgreich
					{   // Erzeugen Sie das Intent für das Laden der Playlist
						// Tritt ein, wenn die Datei nicht existiert, out of date
						// Oder ein Fehler beim Laden oder Abfrage auftritt.

						Intent ii = new Intent();
						// Broadcast !!!
						ii.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						ii.addCategory(Intent.CATEGORY_DEFAULT);

						// The status is whatever the load left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						ii.putExtra(EXTRA_STATUS, status.name());
						ii.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(ii);
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				// ACTION: Playliste expandieren.
				setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
				// Expanding works on the playlist left in the static field by an earlier load or
				// expand; if it is null, the request fails with ERROR_EXPANDING.
				Playlist pl = currentPlaylist;
				int titlesResId = 0;
				int descriptionsResId = 0;
                String playlistId = null;

				if (pl != null) {
                    playlistId = pl.id;

					// Each resource id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for an id that names none, such as the default
					// 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes the empty-string test, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {

						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);

							if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts from the current playlist's own entries and
                                // adds the resource arrays to them in expand.
                                expander.fileNames = pl.fileNames;
                                expander.descriptions= pl.descriptions;
                                expander.titles= pl.titles;
                                expander.trackTypes= pl.trackTypes;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

                    // A cancel from onStartCommand during expand() is detected here, after the
                    // work has finished, so the expanded result is dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist changes and before the
                        // EXPANDED broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        {   // Erzeugen Sie das Intent für das Expandieren der Playlist

                            Intent ii = new Intent();

                            // Broadcast !!!
                            ii.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            ii.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio357280_PlaylistManager.currentPlaylist = playlist;
                            ii.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(ii);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

					return;

				} else { // Can not proceed if Playlist is empty
					// This branch is reached when no current playlist exists, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// ACTION: aktuelle Playliste speichern
				setStatus(PlaylistStatus.SAVING);

				// The save uses whatever playlist is current when this intent reaches the queue;
				// savePlaylist sets SAVING again itself.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// ACTION: Abbrechen wird bereits in onStartCommand behandelt

			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			// This runs on the main thread as soon as the cancel is delivered, not after earlier
			// queued intents, so it can interrupt the intent currently being handled.
			if ( ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null )
					this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                if (this.expander != null )
                    this.expander.cancel();

                // stopSelf ends the service, which triggers onDestroy and its cancel checks.
                stopSelf();
			}
		}

		// The CANCEL intent is still queued here, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}


}
