/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, storing each step's PlaylistStatus in private shared preferences and
 * announcing results through local broadcasts. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save intents then read, so those depend on an earlier load or
 * on setCurrentPlaylist. Cancel intents are acted on in onStartCommand on the main thread, through
 * the volatile fields the worker checks. Static helpers let other components read the stored
 * status without the service running.
 */
package com.prirenia.bests;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio537969_PlaylistManager extends IntentService {
	/**
	 * Also used as the shared preferences file name by readStatus and writeStatus.
	 */
	private static final String PREFIX = "com.prirenia.bests.Audio537969.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.prirenia.bests.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Preferences key under which setStatus stores the status name.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader, expander and cancelled are set by the worker and changed by onStartCommand or
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives this instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;


	public Audio537969_PlaylistManager () {
		super("Audio537969_PlaylistManager");
	}


	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; the 24 hour default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent (Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio537969_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}


	/**
	 * Returns a playlist only when loading was neither cancelled nor failed and the file is young
	 * enough; otherwise null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after
	 * a cancel or failure. Example: expiry 86400000 and a timestamp two days old gives age
	 * 172800000, so STALE.
	 */
	private Playlist loadPlaylist (String playlistFilename, long expireMilliseconds) {
		Playlist retv = null;

		loader = new Playlist.Loader();

		if (loader != null) {
			try {
				// Taken before loading so the time spent reading does not count toward the file's
				// age.
				final long nowTime = System.currentTimeMillis();

				loader.load(this, playlistFilename);

				if (!loader.isCancelled() && (loader.state != Playlist.Loader.State.FAILED)) {
					final long age = nowTime - loader.timestamp;

					if (expireMilliseconds <= 0 || (age >= 0 && age <= expireMilliseconds)) {
						retv = new Playlist(loader, this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts it and
						// sets currentPlaylist.
						AudioService.onPlaylistLoaded(retv);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retv;
	}


	static PlaylistStatus readStatus (ContextWrapper wrapper) {
		PlaylistStatus retv = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

		if (sp != null) {
			if (sp.contains(STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text names no
				// PlaylistStatus constant.
				retv = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return retv;
	}


	public static String getPrefix () {
		return PREFIX;
	}


	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Rejects a null playlist or a null or empty filename before creating a loader, reporting
	 * ERROR_SAVING with a broadcast.
	 */
	private void savePlaylist (Playlist playlistToSave, String playlistFilename) {
		if (playlistToSave == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field; onDestroy leaves it running because status is SAVING.
		loader = new Playlist.Loader(playlistToSave);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(playlistFilename);
		}
		catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename, null);
		}
	}


	private void setStatus (PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// Uses commit, so the new value is on disk when this returns and readStatus in other
		// components sees it.
		writeStatus(STATUS, status);
	}


	private void sendSavedBroadcast (String playlistFilename) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void writeStatus (String prefKey, PlaylistStatus playlistStatus) {
		SharedPreferences sp = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();

			if (spe != null) {
				spe.putString(prefKey, playlistStatus.name());
				spe.commit();
			}
		}
	}


	/**
	 * Sends the current status name, so callers call setStatus first, as each one here does.
	 */
	private void sendErrorBroadcast (String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}


	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}


	static boolean isExpanding (ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Overlaps isWorking: EXPANDING counts for both, LOADING only here, SAVING only there.
	 */
	static boolean isBusy (ContextWrapper wrapper) {
		final PlaylistStatus ps = readStatus(wrapper);

		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}


	static boolean isWorking (ContextWrapper wrapper) {
		final PlaylistStatus ps = readStatus(wrapper);

		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate () {
		super.onCreate();

		// Every broadcast method depends on this, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	// Upon service destruction, cancel potential ongoing loading or expansion:
	@Override
	public void onDestroy () {
		// While a save runs the loader is not marked cancelled, so the save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.state == Playlist.Loader.State.PENDING || loader.state == Playlist.Loader.State.RUNNING) {
					loader.state = Playlist.Loader.State.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the intent carries no max age.
				final long expireMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000L);

				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist loadedPlaylist = loadPlaylist(playlistFilename, expireMilliseconds);

					// Cancellation is checked first, so a playlist loaded just before a cancel is
					// dropped and currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(playlistFilename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Reached when loadPlaylist returned null; the status sent is whatever it
						// left, such as STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the playlist loaded or expanded last.
				Playlist basePlaylist = currentPlaylist;
				final String playlistId;

				if (basePlaylist != null) {
					playlistId = basePlaylist.id;

					// Each expand intent must carry all four array IDs, since 0 is not a valid
					// resource ID and getStringArray would throw.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only with a non-empty filename and the flag set; a missing filename
					// with the flag set reaches savePlaylist, which reports ERROR_SAVING.
					final boolean savePlaylist = "".equals(playlistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist fullPlaylist;

					if (cancelled) {
						fullPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (basePlaylist != null) {
						final Resources res = getResources();

						if (res != null) {
							// Stored in the field before building so onStartCommand or onDestroy
							// can cancel it during addTracks.
							expander = new Playlist.Expander(basePlaylist.id, basePlaylist.source);

							if (expander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expanded playlist keeps the base playlist's header fields.
								expander.title = basePlaylist.title;
								expander.baseUrl = basePlaylist.baseUrl;
								expander.description = basePlaylist.description;
								expander.trackType = basePlaylist.trackType;

								fullPlaylist = expander.addTracks(fileNames, titles, descs, trackTypes).build();
							}
							else {
								fullPlaylist = null;
							}
						}
						else {
							fullPlaylist = null;
						}
					}
					else {
						fullPlaylist = null;
					}

					// A cancelled expander wins even if build returned a playlist, so nothing
					// replaces currentPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						if (fullPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is given the expanded playlist, before currentPlaylist
							// is replaced.
							AudioService.onPlaylistExpanded(fullPlaylist);

							if (fullPlaylist != null) {
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// From here save intents save the expanded playlist.
								currentPlaylist = fullPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}

							if (savePlaylist) {
								// Runs within the same intent, moving status from EXPANDED to
								// SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(fullPlaylist, playlistFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				}
				else {
					playlistId = null;

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

				// savePlaylist sets the final status or reports a missing playlist or filename.
				savePlaylist(currentPlaylist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Reaches here only after onStartCommand has already acted on it.
				;    // Handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches running work at
		// once instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.Loader.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stops the service; onDestroy then repeats the cancellation of any pending or
				// running loader or expander.
				stopSelf();
			}
		}

		// The superclass queues the intent, so a cancel intent also passes through onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
