/*
 * Shows one playlist of audio tracks with player controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks downloaded copies of the tracks. The
 * playlist comes from one of two places: a saved JSON file, which the Audio537969_PlaylistManager
 * service loads and announces back through local broadcasts, or four resource arrays, from which
 * it is built at once. New lists go to the audio service through syncServicePlaylist, which keeps
 * the service's current track selected. onStart binds both services and registers three local
 * receivers, and onStop unbinds and unregisters them; service references are checked for null
 * because connections arrive asynchronously. Shuffle and repeat modes persist in shared
 * preferences, and a per-track context menu covers track info, downloads, playback and setting a
 * track as a ringtone, notification or alarm sound through a chain of permission steps.
 */
package com.prirenia.bests;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Serves as the click listener for the control buttons and as both listeners of TrackListAdapter.
 * Row taps arrive in onTrackClicked and row context menus are built in onCreateTrackMenu, whose
 * group and item ids come back to onContextItemSelected.
 */
public class Audio537969 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether this activity runs under the
     * "material" theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Position of this class in the activity_000_classes array, looked up once in onCreate. It
     * stays -1 when no entry matches, and it is passed to ActivityTitles.getTitle to build the
     * share fallback text.
     */
    int activityIndex = -1;
    /**
     * The list shown in the RecyclerView; null until it is built or loaded. onServiceConnected can
     * swap it for the service's own instance when the two match, and the playlist-manager
     * broadcasts replace it with the manager's list.
     */
    private Playlist playlist;
    /**
     * Primary color from the toolbar swatch, painted behind the music controls.
     */
    private int swatchColor;
    // Views and adapters:
    protected RecyclerView recyclerView;
    /**
     * Kept so onPause can save the first fully visible row and a refresh of the list can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    // Player controls:
    private ImageButton playButton;
    /**
     * Play and pause share one spot, and updatePlayPauseButtons shows exactly one of them. Both
     * are looked up lazily, so a null here only means the view was not found yet.
     */
    private ImageButton pauseButton;
    /**
     * Last text given to the title view, kept apart from the view. It survives recreation through
     * the saved state, and other code compares it with the no_track placeholder before overwriting
     * it.
     */
    private String statusText;
    /**
     * Cached title view; playTrack and onStop null it so that the next setTrackTitle looks it up
     * again.
     */
    private TextView titleView;
    /**
     * Its max is set to the service's duration and its progress to the service's position, so both
     * use the service's time unit. onStop drops the reference and updatePlaybackUi finds the view
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Starting value only; applyThemeColors replaces it from the swatch or the toolbar theme
     * before the controls are tinted.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; accentColor marks the on
     * state.
     */
    private int iconTint = -536870913;
    // Reference models, services, and threads
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart does not bind
     * a second time while the first bind is pending. onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Latest cache reconciliation pass. startCacheSync cancels the previous pass before replacing
     * it, and onStop cancels and clears it.
     */
    private Audio537969.CacheSyncTask cacheTask;
    /**
     * In-process broadcasts carry all service and playlist-manager events; the receivers below are
     * registered in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    // Broadcast receivers:
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered, which lets onStart
     * and onStop skip a double registration or a double removal.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    // Track info dialog:
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched behind the progress dialog. It is saved in the instance
     * state, and after recreation onCreate counts its presence as an open info dialog.
     */
    AudioItem pendingItem;
    /**
     * Inflated once per dialog instance in onCreateDialog(2) and filled from the trackInfo fields
     * in onPrepareDialog(2).
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the dialog's
     * ScrollView, and it is applied again once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the info dialog shows. An empty or null one hides its
     * section, and all of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be visible. onPrepareDialog only fills the view when
     * it is set, and the dialog's OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Stream URL compared in isDifferentFromLastBad: a live stream whose URL equals it has its
     * info shown without a metadata fetch. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadStreamUrl;
    // Dialog handling:
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, keeps a set-as-sound request alive across the confirm dialog, the
     * system settings screen and the permission prompt. A value of -1 in either field means
     * nothing is pending; the codes 1, 2 and 3 stand for ringtone, notification and alarm.
     */
    private int pendingTrackIndex = -1;
    // Startup decisions:
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" intent extra. It and autoPlayPending are acted
     * on by whichever of onServiceConnected or refreshPlaylistView first finds both the service
     * and a playlist, and are cleared there.
     */
    private boolean autoPlayPending;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the toast on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * playlistExpandable is true when a saved playlist file exists. It decides whether onStop
     * saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable, retainingConfig;
    /**
     * Refresh action, non-null only while the inflated menu keeps it; used to show and hide the
     * action-view spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * needsRefresh decides whether onCreateOptionsMenu keeps the refresh item. Both flags are
     * saved and restored with the instance state.
     */
    private boolean spinnerStartPending, needsRefresh;
    private AudioCacheApi cacheLoadTask;
    /**
     * Switches for the context menu entries and for placing share on the action bar; all of them
     * are true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;
    // Play indicator
    private boolean timeVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the visibility that timeVisible names and then flips the flag.
            // Starting from false, the first tick hides the time, the second shows it, and so on;
            // a missing view skips the tick without flipping.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    // Rotation handling
    private int lastRotation = -1;

    /**
     * Builds the share text for one item. A non-empty title is followed by the non-empty parts of
     * artist, album and year in brackets, and the URL is appended when the item asks for it;
     * without a title only the URL is used. The result is wrapped in the listening_to string in
     * every case, so an empty value still yields that string's own text.
     */
    private String formatListeningTo(AudioItem audioItem) {
        // Stays empty only for a null item or for an item with neither a title nor a URL.
        String listeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist,
                        album = audioItem.album,
                        year = audioItem.year;
                boolean useArtist = artist != null && artist.length() > 0,
                        useAlbum = album != null && album.length() > 0,
                        useYear = year != null && year.length() > 0;
                // The bracket appears only when at least one part exists, and commas go only
                // between present parts. Example: title "Song", artist "A", no album and year "Y"
                // give "Song (A, Y)"; with only album "B" the result is "Song (B)".
                if (useArtist || useAlbum || useYear) {
                    title += " (";
                    if (useArtist) {
                        title += artist;
                        if (useAlbum) {
                            title += ", " + album;
                        }
                        if (useYear) {
                            title += ", " + year;
                        }
                    } else if (useAlbum) {
                        title += album;
                        if (useYear) {
                            title += ", " + year;
                        }
                    } else if (useYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so the URL is joined after one space, as
                // in "Song (A) url".
                if (audioItem.shouldShowUrl()) {
                    listeningTo = (title.length() > 0 ? title + " " : title) + audioItem.url;
                } else {
                    listeningTo = title;
                }
            } else {
                // With no title the URL alone is used; with neither, the empty text is formatted.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    listeningTo = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * First step that can finish a set-as-sound request. When storage write permission is held,
     * setAsSound runs now; otherwise the request is parked, a rationale dialog or the system
     * prompt follows, and onRequestPermissionsResult finishes the request. The codes 1 to 3 must
     * match the context-menu groups and the cases in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        // Stored before anything else because the dialog listeners and onRequestPermissionsResult
        // read these fields, not the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier denial; the prompt is then raised
            // only once the user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is used as the permission request code, so
                                // the result returns to the matching case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio537969.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel or any other button drops the parked request, so a later
                            // result cannot act on it.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button drops the request too.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: codes 1, 2 and 3 map to ringtone, notification and alarm,
            // and any other code does nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // No callback follows on this path, so the parked request is cleared here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument:
     * BUTTON_POSITIVE for OK, BUTTON_NEGATIVE for cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with maxAgeMillis passed
     * along as an extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver, and the loaded list is read from the manager's static
     * current playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.prirenia.bests.Audio537969.PlaylistManager.action.LOAD", null,
                this, Audio537969_PlaylistManager.class);
        intent.putExtra("com.prirenia.bests.PlaylistManager.extra.FILENAME", "Audio537969_playlist.json");
        intent.putExtra("com.prirenia.bests.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result path of an info fetch. infoTask and pendingItem are cleared at once so a later state
     * save does not restart the finished fetch. The dialog work is posted to the main-thread
     * handler because the caller may be on another thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog rather than hiding it. The next
                    // showDialog(3) then builds a new one, and onPrepareDialog(3) starts a new
                    // fetch.
                    Audio537969.this.removeDialog(3);
                    String separator = System.getProperty("line.separator"),
                            shoutcast;
                    // Metadata that is the same object as the value TrackMetadata.empty() returns
                    // is treated like no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String description = metadata.getDescription();
                        if (description.length() > 0) {
                            // Two separators leave a blank line between the item title and the
                            // metadata description.
                            trackInfoTitle = item.title + separator + separator + description;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status and listener figures go on separate lines. online is read as a
                        // flag: any non-zero value shows the online text.
                        shoutcast = Audio537969.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                Audio537969.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) +
                                separator +
                                Audio537969.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                separator +
                                Audio537969.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                separator +
                                Audio537969.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides their sections
                    // for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info view starts at the top. showingTrackInfo lets onPrepareDialog(2)
                    // fill the fields before showDialog(2) displays them.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * A new track info dialog starts scrolled to the top.
     */
    void resetTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built again, so it shows the fields that were just set.
     */
    void updateTrackInfoFields() {
        removeDialog(2);
    }

    /**
     * Clears the finished request, as showTrackInfo does.
     */
    void cancelPendingTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Background pass that brings the cache entries of the playlist's tracks in line with the
     * files on external storage and with what the audio service is doing. doInBackground returns
     * true when it changed any entry, and onPostExecute then redraws the list. activity must be
     * set before execute, as startCacheSync does, because the pass reads the activity's fields
     * from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio537969 activity;

        /**
         * Nothing to undo: a cancelled pass leaves the list as drawn, and AsyncTask does not call
         * onPostExecute after a cancel.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true by each change made to a cache entry, which tells onPostExecute to
            // redraw.
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A read-only mount still counts as present because the pass only checks whether
                // files exist. StorageState.isAllowed decides whether queued downloads may start.
                String state = Environment.getExternalStorageState();
                boolean mediaPresent = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state),
                        allowed = StorageState.isAllowed();
                // With a service, the pass also syncs play states; without one it only checks
                // files.
                if (activity.audioService != null) {
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise AudioItem.empty() is compared. The URL check below needs
                    // both URLs to be non-null.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from startCacheSync or
                    // onStop stops the pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isSameTrack = false;
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                // Both URLs are normalized and compared ignoring case, so two
                                // spellings of one track still count as the current track.
                                isSameTrack = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            }
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry loses its pin when its file cannot be found:
                                // media is missing, no file name is recorded, or the file is gone.
                                if (cacheItem.pinned) {
                                    boolean exists = mediaPresent &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        result = true;
                                    }

                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    boolean exists = mediaPresent &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (exists) {
                                        activity.cacheService.setItemPinned(uri, true);
                                        result = true;
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                        result = true;
                                    }

                                }
                                CacheItem.ItemState cacheState = cacheItem.state;
                                // Queued entries start downloading only when storage use is
                                // allowed and the item is playable and not a live stream.
                                if (allowed && cacheState == CacheItem.ItemState.QUEUED) {
                                    if (item.isPlayable() && !item.playerType.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }

                                } else if ((cacheState == CacheItem.ItemState.PLAYING || cacheState == CacheItem.ItemState.STREAMING) && (!isCurrentPlaylist || !isSameTrack)) {
                                    activity.cacheService.setItemState(uri, CacheItem.ItemState.STOPPED);
                                    result = true;
                                }

                            }
                            // The current track's row takes the service's state. Playing from a
                            // stream gives STREAMING, other playing gives PLAYING and paused gives
                            // PAUSED; any other state leaves the row as it is. This runs whether
                            // or not the URI is tracked.
                            if (isCurrentPlaylist && isSameTrack) {
                                CacheItem.ItemState newState = null;
                                AudioCacheService targetService = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreamingNow()) {
                                        newState = CacheItem.ItemState.STREAMING;
                                        targetService = activity.cacheService;
                                    } else {
                                        newState = CacheItem.ItemState.PLAYING;
                                        targetService = activity.cacheService;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.ItemState.PAUSED;
                                    targetService = activity.cacheService;
                                }
                                if (targetService != null && newState != null) {
                                    targetService.setItemState(uri, newState);
                                    result = true;
                                }

                            }
                        }
                    }
                } else {
                    // File checks only. A pinned entry whose file exists, and an unpinned entry
                    // not in the DOWNLOADED state, are skipped; every other tracked entry is
                    // changed and sets result.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean exists = mediaPresent &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (exists) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists = mediaPresent &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (exists) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Redraws only after a pass that finished uncancelled, changed something and still has
            // a list view.
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * show asks for the pause button. It appears only when show is true and the service plays this
     * playlist, and the play button takes the other state. Example: show true while the service
     * plays another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause = show && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL; true whenever the URL differs from lastBadStreamUrl, including when
     * that field is null.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Second step on devices that need WRITE_SETTINGS. It parks the request and, on OK, opens the
     * system screen for this package with request code 50. onActivityResult continues with
     * ensureStoragePermission when the right was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request code 50 must match the case in onActivityResult.
                        Audio537969.this.startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:com.prirenia.bests")), 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio537969.this.pendingRequestCode = -1;
                        Audio537969.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio537969.this.pendingRequestCode = -1;
                Audio537969.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing. The toast is created once with empty text and gets its
     * text set on each call.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looked up lazily, so calls made before the layout holds the view do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A swatchColor of -1 means no swatch. The accent then comes from the primary color of the
     * toolbar theme, or stays as it was when there is no such theme. iconTint starts as the accent
     * and becomes its blend with the toolbar theme when one exists. The accent colors the play,
     * pause, previous and next buttons, the title and both times; iconTint colors the shuffle and
     * repeat indicators.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor != -1) {
            this.accentColor = swatchColor;
        } else {
            int toolbarTheme = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.primaryColorOf(ThemeUtils.themeOf(this, toolbarTheme));
            }
        }
        this.iconTint = this.accentColor;
        int toolbarTheme2 = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.iconTint = ThemeUtils.blendColor(ThemeUtils.themeOf(this, toolbarTheme2), this.accentColor);
        }
        // updateShuffleIndicator and updateRepeatIndicator replace the indicator tints set here,
        // choosing the color by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks run in this order, and each one that fails shows a long toast: external storage
     * mounted, playlist present, index valid with an item found, item not a live stream, and, for
     * ringtones, a phone radio. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        AudioItem selectedItem;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.itemAt(trackIndex);

                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.playerType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.prirenia.bests.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.prirenia.bests.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.prirenia.bests.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays one row. It selects the row in the activity playlist, hands the playlist to the
     * service and sends the service its play action with the track index. The item is taken from
     * the adapter, so recyclerView must exist, and with no item or no service nothing is sent.
     * When the service is not bound yet, it is bound with the same intent and onServiceConnected
     * refreshes the controls; otherwise they are refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (trackListAdapter != null) {
            audioItem = trackListAdapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.prirenia.bests.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds "audio_event" at run time from the type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types that the menu uses have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is kept for the state save
     * and for later comparisons.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * On connect, it reads the service, refreshes the controls and starts blinking the time for a
     * paused track of this playlist. It then reconciles the two playlists, runs a pending
     * auto-play and redraws the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service in a reference, and the result of get is checked for
            // null before use below.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this activity's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track wins over the plain auto-play flag, and each is consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag changes here; audioService is cleared in onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, it makes "audio_cache.dat" the service's current cache, merges this activity's
     * own cache file into it, and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            AudioCacheService mainCache = cacheService;
            if ("audio_cache.dat".length() > 0) {
                // Three cases. With no cache loaded, the file is set. When another file is
                // current, that file is saved under its own name and closed before the switch. A
                // loaded cache with no current name sets the file with the second argument true.
                if (mainCache.cache != null) {
                    if (!"audio_cache.dat".equals(mainCache.currentFilename)) {
                        if (mainCache.currentFilename == null || mainCache.currentFilename.length() <= 0) {
                            mainCache.setCurrentCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.saveCache(mainCache.currentFilename, mainCache.cache);
                            mainCache.closeCache(mainCache.currentFilename);
                            mainCache.setCurrentCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    mainCache.setCurrentCache("audio_cache.dat", false);
                }
            }
            AudioCacheService activityCache = cacheService;
            // Merge this activity's own cache file into the shared one
            if ("Audio537969_cache.dat".length() > 0 && !AudioCacheService.isCacheLoaded(activityCache, "Audio537969_cache.dat")
                    && !"Audio537969_cache.dat".equals(activityCache.currentFilename)) {
                // The loader is started from the cache service's context, with the
                // merge-and-delete flag set.
                Intent intent = new Intent(activityCache, AudioCacheLoader.class);
                intent.putExtra("com.prirenia.bests.extra.FILENAME", "Audio537969_cache.dat");
                intent.putExtra("com.prirenia.bests.extra.MERGE_AND_DELETE", true);
                activityCache.startService(intent);
            }
            // First pass once the cache service is there; refreshPlaylistView starts another one
            // when a list arrives later.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The expander's
     * playlist, with its id, source, modes and class name, reaches the manager through a static
     * setter. The intent carries the ids of the four track arrays and the file to save to after
     * expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prirenia.bests.Audio537969.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio537969_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio537969/playlist_0";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio537969_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.prirenia.bests.PlaylistManager.extra.FILES_RES_ID", R.array.Audio537969_track_files);
        intent.putExtra("com.prirenia.bests.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio537969_track_titles);
        intent.putExtra("com.prirenia.bests.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio537969_track_descriptions);
        intent.putExtra("com.prirenia.bests.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio537969_track_types);
        intent.putExtra("com.prirenia.bests.PlaylistManager.extra.FILENAME", "Audio537969_playlist.json");
        intent.putExtra("com.prirenia.bests.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list view, restores the saved scroll row, and runs any
     * pending auto-play once the service exists. It returns at once when there is no list view.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter. This activity is passed for each of the first
            // three arguments, since it implements both listener interfaces.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));

        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // A list that arrives after the cache service connected gets its own cache pass.
        if (cacheServiceBound) {
            startCacheSync();
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service reports isActive or is paused on a different
            // playlist. autoPlayTrack is cleared whether or not the track played; autoPlayPending
            // is cleared after its branch.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.matches(audioService
                        .getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.matches(audioService
                        .getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void startCacheSync() {
        // A pass that a newer one supersedes is cancelled, so onStop's cancel reaches every pass.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // Each pass gets a fresh task, since an AsyncTask can only be executed once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Mode preferences kept under one file name, holding the keys REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prirenia.bests.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference wins, and a missing key yields OFF. The playlist, service and OFF fallbacks
     * apply only when readRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {
                mode = audioService.getRepeatMode();

            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same as readRepeatPref, for the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Reads the activity's own preferences, where saveScrollPosition stored "listIndex"; row 0 is
     * used when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The scroll index goes to the activity's own preferences, separate from the shared mode
     * preferences in getPrefs. A position of NO_POSITION means no row is fully visible and is saved as 0.
     * commit writes synchronously, so the values are stored before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this activity's, whether or not anything is
     * sounding. The controls, receivers and menus use it to decide whether the service's state
     * belongs to this list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime check for writing system settings.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * A null manager counts as having a phone; PHONE_TYPE_NONE marks a device without a phone
     * radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With no menu item yet, spinnerStartPending records the start as pending, and
     * onCreateOptionsMenu replays it. Once the item exists, the call acts at once and nothing
     * stays pending.
     */
    private void startRefreshSpinner() {
        boolean startPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startPending = false;
        }
        spinnerStartPending = startPending;
    }

    /**
     * Also drops a start still waiting for the menu item.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        spinnerStartPending = false;
    }

    /**
     * Ticks the seek bar and the time once a second while the service is playing; once playback
     * stops, the runnable is not posted again. A position of -1 means no position yet: the bar
     * gets -1, which ProgressBar clamps to its minimum, and the time reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));

                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Brings the controls in line with the service. When the service is missing or on another
     * playlist, everything resets to the no_track state and the list is redrawn. Otherwise the bar
     * takes the duration as max and the position as progress, both times are set, the title is
     * filled if still empty, ticking starts while playing, and user drags seek.
     */
    private void updatePlaybackUi() {
        // Looked up again on each call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is taken only when no real title is shown, so a now-playing
                // text from a broadcast is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                // -1 means the service has no position yet; the same holds for the duration below.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));

                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));

                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

            } else {
                seekBar.setProgress(0);
            }
            // The listener is installed again on every call. A user drag seeks the service only
            // while it plays this playlist, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent. Every other mode falls through
     * to the SEQUENTIAL branch, which sets the shuffle icon and tints it with iconTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, and turning
     * shuffle on reshuffles them. The indicator, the PLAYLIST_MODE preference and an optional
     * toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service reuses the activity's shuffle order when its own list is empty or
                // has as many items as that order, so both lists step through the tracks alike;
                // otherwise it shuffles on its own.
                boolean reused = false;
                if (playlist != null &&
                        playlist != null &&
                        playlist.shuffleOrder != null &&
                        (servicePlaylist.items == null ||
                                servicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A copy is made so that a later reshuffle of one list does not reorder the
                    // other. Example: an activity order of [2, 0, 1] with three service items
                    // gives the service its own [2, 0, 1].
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    reused = true;
                }
                if (!reused) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator, preference and toast follow even with no playlist and no service.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconTint, ONE_TRACK the repeat-one icon in the accent,
     * and ALL_TRACKS the plain icon in the accent. Any other value is drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Hands the current list to the manager through its static setter and asks it to write the
     * playlist file; the PLAYLIST_SAVED reply needs no work here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prirenia.bests.Audio537969.PlaylistManager.action.SAVE", null,
                this, Audio537969_PlaylistManager.class);
        intent.putExtra("com.prirenia.bests.PlaylistManager.extra.FILENAME", "Audio537969_playlist.json");
        Audio537969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.reset is called before the comparison, whenever the service has a
                // playlist.
                Playlist.reset();
                Playlist current = playlist;
                boolean identical = true;
                // The same reference counts as identical, and a null current list counts as
                // different. Otherwise every listed field must be equal through Equality.equal.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!Equality.equal(servicePlaylist.source, current.source) || !Equality.equal(servicePlaylist.id, current.id)
                                || !Equality.equal(servicePlaylist.className, current.className) || !Equality.equal(servicePlaylist.folder, current.folder)
                                || !Equality.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !Equality.equal(servicePlaylist.titles, current.titles)
                                || !Equality.equal(servicePlaylist.repeatMode, current.repeatMode) || !Equality.equal(servicePlaylist.types, current.types)
                                || !Equality.equal(servicePlaylist.items, current.items) || !Equality.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            identical = false;
                        }
                    } else {
                        identical = false;
                    }
                }
                if (!identical) {
                    // A differing list is handed over only when the service's list matches it;
                    // otherwise the method returns and the service keeps its own list.
                    if (!servicePlaylist.matches(newList)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is searched for in newList.
                    int newIndex = servicePlaylist.currentIndex();
                    if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        int foundIndex = -1;
                        if (currentTrack != null) {
                            if (newList.items != null && currentTrack != null) {
                                int size = newList.items.size();
                                for (int i = 0; i < size; i++) {
                                    // Exact item equality is tried first, then a URL match that
                                    // ignores case. Example: the service plays "x" and newList
                                    // holds an edited item with URL "X" at row 2, so the first
                                    // search fails and the second finds row 2.
                                    if (currentTrack.equals(newList.items.get(i))) {
                                        foundIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (foundIndex == -1) {
                                String currentUrl = currentTrack.url;
                                if (newList.items != null && currentUrl != null) {
                                    int size = newList.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentUrl.equalsIgnoreCase(newList.items.get(i).url)) {
                                            foundIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        newIndex = foundIndex;
                    }
                    // An index that was not found stays -1 and leaves newList's own current index.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state.
                newList.playerState = audioService.getState();
            }
            // When the service has no playlist, the list is handed over as is.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stops the blinking and leaves the time showing.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the first tick after the timer's interval; the running flag stops a second call from
     * starting another chain.
     */
    private void startTimeBlink() {
        if (blinker != null) {
            BlinkTimer timer = blinker;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio537969");
    }

    /**
     * Builds the menu for one row. The group id names the action and the item id carries the row
     * index, which onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 info, 11 download and play, 12 download, 13 cancel download, 14 play, 16 pause, 17 stop,
     * 18 restart, 19 delete download.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        AudioItem audioItem;
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        audioItem = playlist.itemAt(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            // Download items follow the cache: cancel while queued or downloading, delete once the
            // file is held, otherwise download (and play) for a remote track that is not live.
            if (audioItem.isPlayable() && !audioItem.isAsset() && !audioItem.playerType.isLiveStream()) {
                // Without a bound cache service or a loaded cache, the state counts as NONE, and
                // the download entries are offered unless hasFile finds the file.
                CacheItem.ItemState cacheState = cacheService != null && cacheService.cache != null
                        ? cacheService.cache.getItemState(audioItem.url) : CacheItem.ItemState.NONE;
                if (cacheState == CacheItem.ItemState.QUEUED || cacheState == CacheItem.ItemState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService != null && cacheService.hasFile(audioItem.url)) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            // Player items act on the track the service is on.
            if (isPlayingThisPlaylist() && AudioItem.isSameTrack(audioItem, audioService.getCurrentItem())) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_restart);
            }

        } else {
            // A valid row without an item gets the generic title but still gets the sound and
            // share entries.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only with a phone radio, matching the check in setAsSound.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title attached to analytics events.
        return getString(R.string.Audio537969_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type name attached to analytics events.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities listed as parents; onCreate searches the same array for
        // activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation depends on whether the material theme is active.
        return themeHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If the right is now granted and a request
     * is parked, the flow moves on to the storage step; if the right is still missing, the request
     * is dropped. Every result also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                        break;
                    }

                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id. Previous and next go through the service only while
     * it plays this playlist; otherwise they just move the selection in the activity's list and
     * redraw it.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over this activity's list, so pressing it switches a service that
                    // was on another playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("com.prirenia.bests.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.prirenia.bests.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio537969");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL turns shuffle on; any other mode turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each press moves one step through OFF, ONE_TRACK and ALL_TRACKS and then back to
                // OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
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
    }

    /**
     * Sets the mode on the service and on the list, redraws the indicator, stores REPEAT_MODE and
     * shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Item id -1 and unknown groups go to the superclass. Known groups return true even when their
     * checks stop the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Setting a sound is a chain: first the write-settings right
            // (requestWriteSettingsPermission, then onActivityResult), then
            // ensureStoragePermission, then setAsSound. Codes 1, 2 and 3 travel through every
            // step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);

                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);

                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);

                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            String text = formatListeningTo(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        // pendingItem is set first because onPrepareDialog(3) reads it to start
                        // the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play. The track plays once its download ends, through a PendingIntent
            // to AudioService that carries the row, the playlist id, the manager prefix, the title
            // and a second PendingIntent that reloads the saved playlist. The bound cache service
            // receives it directly; otherwise a DOWNLOAD intent with AUTOPLAY carries it.
            case 11:
                AudioItem audioItem;
                if (playlist != null) {
                    audioItem = playlist.itemAt(index);
                    if (audioItem != null && audioItem.isPlayable() && !audioItem.playerType.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next, because
                        // intents that differ only in extras and share a code would resolve to one
                        // PendingIntent.
                        int playRequestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.prirenia.bests.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.prirenia.bests.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.prirenia.bests.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.prirenia.bests.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.prirenia.bests.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio537969_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.prirenia.bests.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio537969_PlaylistManager.createLoadIntent(this,
                                "Audio537969_playlist.json");
                        playIntent.putExtra("com.prirenia.bests.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntentPending = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playIntentPending != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, playIntentPending);

                            } else {
                                Intent downloadIntent = new Intent("com.prirenia.bests.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.prirenia.bests.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.prirenia.bests.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.prirenia.bests.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio537969");

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Plain download, with no playback afterwards.
                if (playlist != null) {
                    audioItem = playlist.itemAt(index);
                    if (audioItem != null && audioItem.isPlayable() && !audioItem.playerType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.url);

                        } else {
                            intent = new Intent("com.prirenia.bests.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirenia.bests.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.prirenia.bests.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // The state is checked again, since the download can move on after the menu
                // opened. Only a queued or running download is cancelled, through FileDownloader
                // with the URI, a timestamp and the current cache file name.
                if (!(playlist == null || cacheService == null)) {
                    audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        AudioCacheService audioCacheService = cacheService;
                        String uri = audioItem.url;
                        if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.ItemState itemState = audioCacheService.cache.getItemState(uri);
                            if (itemState == CacheItem.ItemState.QUEUED || itemState == CacheItem.ItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.prirenia.bests.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.prirenia.bests.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.prirenia.bests.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.prirenia.bests.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Group 15 plays the row just like 14.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio537969");
                break;
            case 16:
                // Pause and stop act on the service's current track. They are sent only when the
                // service plays this list and canPlay accepts the row.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart. On this playlist, the service seeks to 0 and the row's stored progress
                // is zeroed; on another playlist, only the stored progress is zeroed, which needs
                // the cache service. The list is redrawn after either.
                if (audioService != null && playlist != null) {
                    boolean progressChanged = false;
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    if (isSame && playlist.canPlay(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.uriAt(index), 0);
                        }
                        progressChanged = true;

                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.uriAt(index), 0);
                        progressChanged = true;
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.url);

                        } else {
                            intent = new Intent("com.prirenia.bests.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirenia.bests.extra.FROM_URI", audioItem.url);
                            startService(intent);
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
     * Wires the controls, finds activityIndex, restores the info-dialog and menu state, and starts
     * getting a playlist. When the manager is idle, a saved list is loaded in the background, or
     * else one is built from resources at once; when the manager is busy, only the flags and the
     * spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfo;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio537969_activity_title);
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout gives its root.
            placeholder.setInflatedId(View.NO_ID);
            if (placeholder.inflate() == null) {
                placeholder.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without null checks here and elsewhere, so the layout must hold
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The class's full name is compared with the package name, a dot and each array entry.
        // Example: the entry "Audio537969" matches "com.prirenia.bests.Audio537969" and gives that
        // entry's index; with no match the value stays -1.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int foundIndex = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    foundIndex = i;
                    break;
                }
            }
            activityIndex = foundIndex;
        }
        showingInfo = false;
        if (savedInstanceState != null) {
            // showingInfo is true when the info dialog was showing or a fetch was under way;
            // either one makes the saved list load below with a max age of 0.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // The key name stays as written; onSaveInstanceState writes the same key.
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            spinnerStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is working, no second request is sent; the receiver takes the list
        // when the manager's broadcast arrives.
        if (!Audio537969_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isSaved(this);
            if (playlistExpandable) {
                needsRefresh = true;
                // A day is the saved playlist's maximum age. 0
                // is passed instead when the track-info dialog was open.
                loadPlaylist(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // No saved file: the list is built synchronously from four parallel arrays with
                // one entry per track in each, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio537969/playlist_0";
                builder.kind = Playlist.PlaylistExpander.Kind.RESOURCE_ARRAYS;
                Resources res = getResources();
                builder.setTracks(
                        res.getStringArray(R.array.Audio537969_track_files),
                        res.getStringArray(R.array.Audio537969_track_titles),
                        res.getStringArray(R.array.Audio537969_track_descriptions),
                        res.getStringArray(R.array.Audio537969_track_types)
                );
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }

        } else {
            // After recreation the flags came from the bundle, so only a fresh start reads whether
            // a saved file exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isSaved(this);
                needsRefresh = playlistExpandable;
            }
            // The spinner runs only for an expand in progress; if the menu is not there yet, its
            // start waits for it.
            boolean isExpanding = Audio537969_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshSpinner();
            }
        }

        // Volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, parentLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch, so the toolbar theme supplies the colors until onToolbarSwatchReady
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the info dialog, whose view is kept in trackInfoView for
     * onPrepareDialog, and 3 is the progress dialog shown while info loads. Leaving the info
     * dialog by OK or by cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next info
                        // request builds a fresh dialog and starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced onto the action bar when shareOnActionBar is set and removed otherwise. The
     * refresh item is kept only when needsRefresh is set, and a spinner start that was waiting for
     * the item runs now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (spinnerStartPending) {
                startRefreshSpinner();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, parentLayout);
    }

    /**
     * Cancels an info fetch that is still running and drops the service reference before the
     * activity goes.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows the no_current_track toast. Refresh saves the scroll row
     * first, because the list is rebuilt. The share text comes from the service's current title
     * and URL, else from the playlist's current item, else from the activity title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio537969");
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String listeningTo = "";
                // Without a current track in the service, the playlist's selection is described
                // instead.
                if (audioService == null || !audioService.hasCurrentTrack()) {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        listeningTo = formatListeningTo(playlist.currentItem());
                    }

                } else {
                    String title = audioService.getCurrentTitle();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShowUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.url;
                    }
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                handled = true;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningTo);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row each time the activity leaves the foreground, and clears the
     * retainingConfig flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog, fills the title and shows each section only when its text is non-empty;
     * for the progress dialog, starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));

                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    // Each section has a heading, a divider line and a text, which are shown or
                    // hidden together.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }

                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }

                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }

                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }

                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }

                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll runs after the dialog has laid out the
                                // text; before layout there is no content height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    }
                }
                return;
            case 3:
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream metadata unless the URL equals lastBadStreamUrl. In
                    // that case the info shows at once with empty metadata.
                    if (item.playerType.isLiveStream()) {
                        if (isDifferentFromLastBad(item.url)) {
                            pendingItem = item;
                            TrackLoadCallback loadCallback = new TrackLoadCallback(this, item);
                            TrackLoadTask trackLoadTask = new TrackLoadTask(loadCallback);
                            infoTask = trackLoadTask;
                            // The task is stored in infoTask before it starts, so the progress
                            // dialog's cancel and onDestroy can stop it.
                            trackLoadTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    // Asset and remote items share one InfoLoadCallback, and the chosen task is
                    // kept in infoTask for cancelling.
                    pendingItem = item;
                    InfoLoadCallback callback = new InfoLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String uri = item.url;
                            String folder = playlist.folder;
                            // Example: folder "sounds" and URL "a.mp3" give "sounds/a.mp3"; a null
                            // or empty folder leaves the URL as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the fetch at once, and the
                            // failure runnable is posted.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(this, item));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    infoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.url});
                    return;
                }
                // A progress dialog prepared without a pending item posts NoPendingItemRunnable.
                if (handler != null) {
                    handler.post(new NoPendingItemRunnable(this));
                }
                return;
            default:
                return;
        }
    }

    /**
     * Before each display, checks the submenu entries that match the current shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem checkedShuffleItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                // OFF, and any value without its own case, checks repeat_mode_off.
                int checkedRepeatItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedRepeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedRepeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedRepeatItem = repeatModeMenu.findItem(checkedRepeatItemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 finish the parked set-as-sound request when the first result is a grant; other
     * codes go to the superclass. The parked request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, as on an
                // interrupted request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Acts only when a saved playlist exists. Ads resume, and the manager's recorded status picks
     * the follow-up: EXPANDED expands again, SAVED reloads with a one-day max age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio537969_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a configuration change keeps the activity's state; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch runs; onCreate takes its presence as an open info dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog, so after a rotation the description returns to
        // where it was.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", spinnerStartPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service and
     * registers the three receivers. It then refreshes the controls, which show no_track until the
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.readPlayerType(this);
        // serviceStarted is set before binding, so another onStart before the connection does not
        // bind again.
        if (!(serviceBound || serviceStarted)) {
            serviceStarted = true;
            Intent intent = new Intent("com.prirenia.bests.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.prirenia.bests.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheConnection starts a cache pass once it is connected.
        if (!cacheServiceBound) {
            bindService(new Intent("com.prirenia.bests.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirenia.bests.broadcast.STATE_CHANGED");
            filter.addAction("com.prirenia.bests.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prirenia.bests.broadcast.POSITION_CHANGED");
            filter.addAction("com.prirenia.bests.broadcast.TRACK_CHANGED");
            filter.addAction("com.prirenia.bests.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirenia.bests.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prirenia.bests.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirenia.bests.Audio537969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prirenia.bests.Audio537969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prirenia.bests.Audio537969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prirenia.bests.Audio537969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prirenia.bests.Audio537969.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves the list when it came from a file and the manager is idle, then stops the cache pass,
     * unbinds both services, unregisters the receivers, drops the cached views and stops the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio537969_PlaylistManager.isWorking(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Resetting serviceStarted lets the next onStart bind again.
            serviceStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // cacheService is cleared here; audioService is kept until onDestroy.
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A primary color of -1 means no swatch. The accent is passed on to applyThemeColors, where -1
     * again means falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            // Found by the id that the inflated controls layout keeps.
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout that the superclass asks for through this hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateString;
            int position;
            String nowPlaying;
            String error;
            if (!isPlayingThisPlaylist()) return;
            if ("com.prirenia.bests.broadcast.STATE_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("com.prirenia.bests.extra.STATE");
                intent.getIntExtra("com.prirenia.bests.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    // Stopped zeroes the bar and the time and blanks a real title; the no_track
                    // placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    // Playing refreshes all the controls and stops the blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Preparing shows the new title and the pause button and zeroes progress
                    // before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after each state change so they show the state of the
                // playing row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prirenia.bests.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("com.prirenia.bests.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.prirenia.bests.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlaying = intent.getStringExtra("com.prirenia.bests.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the service is stopped and a
                // real title is shown is blanked instead. Example: stopped with "Song" shown gives
                // an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.prirenia.bests.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.prirenia.bests.broadcast.ERROR".equals(action)) {
                    error = intent.getStringExtra("com.prirenia.bests.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the activity's
     * list, keeping the current shuffle and repeat modes, goes to the service and is drawn. A
     * failed load triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode oldRepeat;
            Playlist.ShuffleMode oldShuffle;
            Playlist newList;
            boolean serviceOnThisPlaylist;
            String status;
            if ("com.prirenia.bests.Audio537969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before it is replaced; a service with no playlist
                // counts as being on this one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    serviceOnThisPlaylist = false;
                } else {
                    serviceOnThisPlaylist = true;
                }
                // Modes are read before the swap, so the new list keeps the user's choice.
                oldRepeat = getRepeatMode();
                oldShuffle = getShuffleMode();
                newList = Audio537969_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again at once.
                    savePlaylist();
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused track of this list starts the time blink again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

            } else if ("com.prirenia.bests.Audio537969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.prirenia.bests.Audio537969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    serviceOnThisPlaylist = false;
                } else {
                    serviceOnThisPlaylist = true;
                }
                oldRepeat = getRepeatMode();
                oldShuffle = getShuffleMode();
                newList = Audio537969_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                }
                // The spinner stops after an expand whether or not a list arrived.
                stopRefreshSpinner();

            } else if ("com.prirenia.bests.Audio537969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.prirenia.bests.Audio537969.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.prirenia.bests.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirenia.bests.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.prirenia.bests.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
