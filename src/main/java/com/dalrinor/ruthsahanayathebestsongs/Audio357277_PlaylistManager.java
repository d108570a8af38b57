/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to a
 * volatile field and to private SharedPreferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any context without a service instance. A loaded or
 * expanded playlist is stored in the static currentPlaylist, which EXPAND and SAVE then read, so
 * those actions need an earlier successful LOAD or a setCurrentPlaylist call. Cancel requests are
 * handled in onStartCommand on the main thread: it sets a flag and signals whichever loader or
 * expander is running.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357277_PlaylistManager extends IntentService {

    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent. CANCEL is acted on in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PREFIX = "com.dalrinor.ruthsahanayathebestsongs.Audio357277.PlaylistManager.";
	
	/**
	 * Each outcome is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
	 * register for these exact strings.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.STATUS";
	
	/**
	 * Resource ids of four string arrays that EXPAND reads and passes together to the expander.
	 * Each id defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Read as a long. When the extra is absent, onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.ruthsahanayathebestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String PREFS_ID = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);	// Remove trailing period for Preferences name
	/**
	 * Holds the enum name(), which getStatus parses with valueOf. Renaming a PlaylistStatus
	 * constant therefore makes older stored values throw IllegalArgumentException.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance, which IntentService destroys once its queue is
	 * empty. LOAD and EXPAND set it, SAVE reads it, and outside code uses the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read or changed by onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call.
	 */
	private LocalBroadcastManager broadcaster;
    
    public Audio357277_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio357277_PlaylistManager");
    }

	/**
	 * A max age of 0 turns the staleness check off; without the extra, onHandleIntent uses
	 * a day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component intent with no data URI, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio357277_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Disable stale playlist check
		return intent;
	}
	
    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. On cancel
     * the status is left unchanged for the caller to settle; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
	    	try {
				// The time is taken before load(), so the age is measured from when loading
				// started.
				long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            boolean stopped = loader.isCancelled() || loader.hasFailed(); 
	            if (!stopped) {
	            	// With a max age of one day (86,400,000 ms), a playlist created 90,000,000 ms
	            	// ago is stale. A negative age, meaning a creation time later than now, also
	            	// counts as stale.
	            	long creation_age = now - loader.creationTime;
	            	// A non-positive maximum age disables the staleness check
					boolean is_playlist_stale = max_age_milliseconds > 0 && (creation_age < 0 || creation_age > max_age_milliseconds);
					if (is_playlist_stale)
						setStatus(PlaylistStatus.STALE);
					else {
		            	// Only reached for a fresh playlist. A stale one returns null with STALE,
		            	// and the caller broadcasts NOT_LOADED carrying that status.
		            	playlist = loader.read(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	// AudioService is told before onHandleIntent stores the playlist and
		            	// broadcasts.
		            	AudioService.onPlaylistLoaded(playlist);
					}
	            } else if (loader.hasFailed())
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	        } catch (FileNotFoundException e) {
	        	// This catch must come before the IOException catch, because FileNotFoundException
	        	// is a subclass of IOException.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	return playlist;
    }
    
    /**
     * Returns UNKNOWN until setStatus has written a value. It reads the same preferences file that
     * setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
    }
    
    /**
     * The private broadcast actions are this prefix followed by "broadcast." and a name, so a
     * receiver can build them from it.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. The same happens when save() throws.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replacing the loader field lets onDestroy see it. onDestroy does not cancel it while
    		// the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null)
    			return;
	    	try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
	        	// The early return keeps a successful save from reaching the error lines below.
	        	return;
	        } catch (IOException e) {
	        	e.printStackTrace();
			}
	    }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * The field is set first so that broadcasts sent later on this thread carry the new status.
     * commit() writes synchronously, so a getStatus call right after sees the value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_ID, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefs_editor = prefs.edit();
			if (prefs_editor != null) {
				prefs_editor.putString(PREFS_KEY_STATUS, status.name());
				prefs_editor.commit();
			}
		}
    }
	
	/**
	 * EXTRA_STATUS takes the current status, so each caller sets the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlist_id) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status, so they reflect the last setStatus from any instance, not
	 * whether the service is running now.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus state = getStatus(context);
    	return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus state = getStatus(context);
    	return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the write can finish. The loader is signalled
		// through its cancelReason field, the expander through cancel().
		boolean not_saving = status != PlaylistStatus.SAVING;
		if (not_saving && loader != null && (loader.isRunning() || loader.isPending()))
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked. An empty or missing name then
            	// turns it into ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which turns the staleness check off. Other senders
                // get the one-day default unless they supply the extra.
                long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
                	return;
                }
		        Playlist playlist = loadPlaylist(filename, max_age_milliseconds);
		        // Cancellation wins over the result. If the cancel flag is set or the loader
		        // reports cancelled, the status becomes CANCELLED_LOADING even when a playlist was
		        // read.
		        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
	        	} else
	        		if (playlist == null) {
	        			// EXTRA_STATUS here tells receivers why nothing loaded, for example STALE,
	        			// NOT_FOUND or ERROR_LOADING.
	        			Intent informIntent = new Intent();
			            informIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            informIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            informIntent.putExtra(EXTRA_STATUS, status.name());
			            informIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcaster.sendBroadcast(informIntent);
	        		} else {	// playlist != null
	        			if (playlist != null) {
	    		    		Intent informIntent = new Intent();
				        	informIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            informIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The current playlist is stored before the broadcast, so receivers
				        	// calling getCurrentPlaylist see the new one.
				        	setCurrentPlaylist(playlist);
				        	informIntent.putExtra(EXTRA_FILENAME, filename);
				        	informIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            	broadcaster.sendBroadcast(informIntent);
				        }
	        		}
	        } else if (ACTION_EXPAND.equals(action)) {
            	// EXPAND builds a new playlist from the current one plus four resource string
            	// arrays, and can then save it.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist source_playlist = getCurrentPlaylist();
            	if (source_playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
            		String playlist_id = source_playlist.id;
                	Playlist expanded_playlist;
	            	int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);	// OK for this to be null if playlist isn't to be saved
	            	// An empty filename forces saving off. A null filename keeps the extra's
	            	// value, and savePlaylist then rejects it with ERROR_SAVING.
	            	boolean save_after_expanding = "".equals(filename) ? false
	            			: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	// A cancel that arrived before this point ends the request before any arrays
	            	// are read.
	            	if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, source_playlist.id);
		        		expanded_playlist = null;
		        		return;
		        	} else {
	            		expanded_playlist = null;
	                    Resources resources = source_playlist == null ? null : getResources();
	                    if (resources != null) {
	                    	expander = new Playlist.PlaylistExpander(source_playlist.id, source_playlist.name);
	                    	if (expander != null) {
		                    	// The four arrays are passed to expand() in this order, and
		                    	// build() produces the expanded playlist.
		                    	String[] filenames = resources.getStringArray(files_res_id);
		                    	String[] titles = resources.getStringArray(titles_res_id);
		                    	String[] descriptions = resources.getStringArray(descriptions_res_id);
		                    	String[] track_types = resources.getStringArray(track_types_res_id);
		                    	// Copies the source metadata so the expanded playlist keeps the
		                    	// same title, author, description and version.
		                    	expander.title = source_playlist.title;
		                    	expander.author = source_playlist.author;
		                    	expander.description = source_playlist.description;
		                    	expander.version = source_playlist.version;
	                        	expanded_playlist = expander.expand(filenames, titles, descriptions, track_types).build();
	                    	}
	                    }
		        	}
					// A cancel during expand() takes precedence over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlist_id);
					} else if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it replaces
						// currentPlaylist and is broadcast.
						AudioService.onPlaylistExpanded(expanded_playlist);
						if (expanded_playlist != null) {
				    		Intent informIntent = new Intent();
			            	informIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            	informIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	// After this, a later SAVE writes the expanded playlist rather than
			            	// the loaded one.
			            	setCurrentPlaylist(expanded_playlist);
			            	informIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
			            	broadcaster.sendBroadcast(informIntent);
			            }
			            // Saving runs after the EXPANDED broadcast, so the status moves on from
			            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			            if (save_after_expanding)
				        	savePlaylist(expanded_playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlist_id);
					}
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again only when its inputs are valid. Otherwise it goes
            	// straight to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            	// Do not set status to SAVED here. savePlaylist() will do this
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while a request may still be running on the worker thread,
		// so the cancel reaches the current loader or expander immediately.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf leads to onDestroy, which signals any pending loader or expander again.
			stopSelf();
		}
		// The intent, including a CANCEL, is still passed on and queued. A CANCEL then does
		// nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
