/*
 * Keeps one current audio cache map, from source URI to downloaded file, and drives helper
 * services that download, save, load and update cache files. Requests come in through
 * onStartCommand or direct calls such as download and delete. Results come back as local
 * broadcasts to four inner receivers, which update item states and the pending-download set, then
 * re-broadcast the outcome to listeners. The state they share is `cache` with `currentFilename`,
 * the static registry of maps by filename, and the saving, loading and queued filenames that keep
 * one save and one load tracked at a time. `activeDownloads` holds the service in the foreground
 * while downloads run; when it drops to zero the service saves if changed and leaves the
 * foreground.
 */
package com.prirenia.bests;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Handles the five downloader actions. Each action is applied only when the broadcast names the
   * current cache file or the URI is already in the current map. A completed download that names
   * another cache file is also handed to AudioCacheUpdater, so that cache can record it.
   */
  public class FileDownloaderReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      // Is this for the current cache being edited?
      final String cacheFilename = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_AUDIO_CACHE_FILENAME);
      // False when the extra is missing. For example, with currentFilename "a" and an extra of
      // "b", the item must already be in the map to be handled.
      final boolean forCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);

      if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
        final String fromUri = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          // Only for the current cache, or for an item the current cache contains
          if (!forCurrentCache && !cache.contains(fromUri))
            return;
          final String toPath = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH);
          cache.setState(fromUri, CacheItem.ItemState.DOWNLOADING);
          // Marks the URI as pending. download() then returns early for it instead of starting a
          // second transfer, and the terminal branches below treat it as a foreground download.
          addPending(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }

      if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
        final String fromUri = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (forCurrentCache || cache.contains(fromUri)) {
            final String toPath = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH);
            // The downloaded flag is set before the state, so any listener that sees DOWNLOADED
            // also sees the flag.
            cache.setDownloaded(fromUri, true);
            cache.setState(fromUri, CacheItem.ItemState.DOWNLOADED);
            // The PendingIntent is sent only after the file is recorded. If the sender cancelled
            // it, that is ignored and the download still counts as complete.
            if (intent.getBooleanExtra(AudioCacheService.BROADCAST_EXTRA_AUTOPLAY, false)) {
              final PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.BROADCAST_EXTRA_AUTOPLAY_INTENT);
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException ignore) {
                }
              }
            }

            // Only foreground downloads are counted in activeDownloads
            final boolean foreground = forCurrentCache || isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);
            if (foreground) {
              --activeDownloads;
              // Clamps underflow, for example a count of 0 decremented to -1, back to 0. The last
              // download to finish then saves the cache if it changed, and stopForeground(true)
              // also removes the download notification.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Let AudioCacheUpdater record a download made for another cache
          if (!forCurrentCache) {
            final String toPath = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH);
            // Forwards only when the cache file, URI and destination path are all non-empty. The
            // updater's reply arrives later as an UPDATER_BROADCAST_* action, handled by
            // AudioCacheUpdaterReceiver.
            if (cacheFilename != null && !cacheFilename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
              final Intent i = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                  getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
                i.putExtras(intent.getExtras());
              i.putExtra(AudioCacheService.BROADCAST_EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
              i.putExtra(BROADCAST_EXTRA_KEY, fromUri);
              i.putExtra(BROADCAST_EXTRA_PATH, toPath);
              // Started as a foreground service, carrying all of the downloader's extras plus KEY
              // and PATH, which the updater reply echoes back.
              ContextCompat.startForegroundService(AudioCacheService.this, i);
            }
          }
        }
      }

      if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
        final String fromUri = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (forCurrentCache || cache.contains(fromUri)) {
            final long progressBytes = intent.getLongExtra(BROADCAST_EXTRA_PROGRESS_BYTES, 0);
            final long totalBytes = intent.getLongExtra(BROADCAST_EXTRA_TOTAL_BYTES, 0);
            // Only the last path segment is shown, trying '/' first and then '\'. For example,
            // "/data/audio/song.mp3" shows "song.mp3"; a missing path shows an empty text.
            String fileName = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH);
            if (fileName != null) {
              int start = fileName.lastIndexOf('/');
              if (start < 0)
                start = fileName.lastIndexOf('\\');
              if (start >= 0)
                fileName = fileName.substring(start + 1);
            } else {
              fileName = "";
            }
            // Updates the shared builder and posts under the same id as startForeground, so the
            // foreground notification is updated in place rather than duplicated.
            final Notification notification =
                getNotificationBuilder().setContentText(fileName)
                                        .setProgress((int)totalBytes, (int)progressBytes, false)
                                        .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      // Cancellation gets the same pending and count bookkeeping as completion, but sends no
      // broadcast to listeners.
      if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
        final String fromUri = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (forCurrentCache || cache.contains(fromUri)) {
            cache.setState(fromUri, CacheItem.ItemState.CANCELLED);
            // Don't broadcast anything, just update local state
            final boolean foreground = forCurrentCache || isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            if (foreground) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }

      if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
        final String fromUri = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (forCurrentCache || cache.contains(fromUri)) {
            cache.setState(fromUri, CacheItem.ItemState.ERROR);
            final String errorMessage = intent.getStringExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE);
            // An error with a message is reported against the URI; otherwise a generic error with
            // an empty file extra is sent.
            if (errorMessage != null && !errorMessage.isEmpty()) {
              broadcastErrorMessage(fromUri, errorMessage);
            } else
              broadcastError();
            // Only foreground downloads are counted in activeDownloads
            final boolean foreground = forCurrentCache || isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            if (foreground) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Reacts only to results for the file in savingFilename. It clears that name so later saves of
   * the same file are accepted, then starts any queued load.
   */
  public class AudioCacheSaverReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (SAVER_BROADCAST_SAVED.equals(action)) {
        final String savedFilename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
        if (savedFilename != null && savedFilename.equals(savingFilename)) {
          // Set only on success. hasChangedSinceSave stays false until a later status change
          // pushes lastChangedTime past this moment.
          lastSavedTime = System.currentTimeMillis();
          broadcastSaved(savedFilename);
          savingFilename = "";

          // If there's a pending load, start it
          if (queuedFilename != null && queuedFilename.length() > 0) {
            // load() also clears queuedFilename when it matches, so the following assignment only
            // covers a load that was skipped.
            load(queuedFilename);
            queuedFilename = "";
          }
        }
      }

      // A cancelled save leaves lastSavedTime alone, so the changes still count as unsaved and the
      // next saveIfChanged retries.
      if (SAVER_BROADCAST_CANCELLED.equals(action)) {
        final String cancelledFilename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
        if (cancelledFilename != null && cancelledFilename.equals(savingFilename)) {
          broadcastCancelled(cancelledFilename);
          savingFilename = "";

          // If there's a pending load, start it
          if (queuedFilename != null && queuedFilename.length() > 0) {
            load(queuedFilename);
            queuedFilename = "";
          }
        }
      }

      // Same as cancellation, except that listeners get a generic error instead of CANCELLED.
      if (SAVER_BROADCAST_ERROR.equals(action)) {
        final String savedFilename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
        if (savedFilename != null && savedFilename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";

          // If there's a pending load, start it
          if (queuedFilename != null && queuedFilename.length() > 0) {
            load(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results. A merge-and-delete result folds another file's map into the current
   * one. A normal result counts only when it is for the current file; others are ignored.
   */
  public class AudioCacheLoaderReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (LOADER_BROADCAST_LOADED.equals(action)) {
        final String loadedFilename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
        if (loadedFilename != null && loadedFilename.length() > 0) {
          // Merge into the current cache and delete the file, without changing the current cache
          if (intent.getBooleanExtra(BROADCAST_EXTRA_MERGE_AND_DELETE, false)) {

            boolean changesMade = false;
            // Nothing happens, and no LOADED broadcast is sent, when the loaded file is the
            // current one or when no map is registered for it.
            if (loadedFilename != null && loadedFilename.length() > 0 && !loadedFilename.equals(currentFilename)) {
              // If we have the cache map for this one, always update
              final AudioCacheMap cacheMap = getCache(loadedFilename);

              if (cacheMap != null) {
                if (cacheMap != null) {
                  // The loaded map takes over this service's listeners and receives the current
                  // map's entries through copyFrom. It then becomes `cache` and is registered
                  // under currentFilename, so the current file name now points at the merged map.
                  cacheMap.removalListener = removalListener;
                  cacheMap.statusListener = statusListener;
                  if (cacheMap != cache && cache != null)
                    cacheMap.copyFrom(cache);
                  cache = cacheMap;
                  registerCache(currentFilename, cache);
                }
                // Delete file if it is still there
                final File oldFile = getFileStreamPath(loadedFilename);
                final String oldPath = oldFile.getAbsolutePath();
                if (oldFile.exists()) {
                  (new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public void deleted(final boolean successful) {
                      // Nothing to do with the result
                    }
                  })).execute(oldPath);
                }
                // Mark file not found in shared prefs
                markNotFound(AudioCacheService.this, loadedFilename);
                // Remove any cached mapping
                if (loadedFilename != null && loadedFilename.length() > 0 && cacheRegistry != null)
                  cacheRegistry.remove(loadedFilename);

                changesMade = true;
              }
            } // end if filename to be loaded is not the current one

            if (changesMade) {
              // Counts as a change, so the next saveIfChanged writes the merged map under the
              // current file.
              lastChangedTime = System.currentTimeMillis();

              broadcastLoaded(loadedFilename);
            }

            return;
          }

          // If this file is the current cache
          if (loadedFilename.equals(currentFilename)) {

            // With doCopy true, the registered map for this file absorbs the current map's
            // entries. If no map is registered, setCurrentCache calls load() again; that call
            // returns at once, because loadingFilename still equals this file until it is cleared
            // below.
            setCurrentCache(loadedFilename, true);
            if (loadedFilename.equals(queuedFilename))
              queuedFilename = "";
            lastChangedTime = System.currentTimeMillis();

            broadcastLoaded(loadedFilename);
            loadingFilename = "";
          }
        }
      }

      if (LOADER_BROADCAST_CANCELLED.equals(action)) {
        final String cancelledFilename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
        // Only the load being tracked is reported; results for any other file are dropped.
        if (cancelledFilename != null && cancelledFilename.equals(loadingFilename)) {
          broadcastCancelled(cancelledFilename);
          loadingFilename = "";
        }
      }

      if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
        final String loadedFilename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);

        // If it was loaded to merge and delete, and it wasn't found, mark as notfound
        if (intent.getBooleanExtra(BROADCAST_EXTRA_MERGE_AND_DELETE, false)) {
          markNotFound(AudioCacheService.this, loadedFilename);
          return;
        }

        if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }

      if (LOADER_BROADCAST_ERROR.equals(action)) {
        final String loadedFilename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);

        // If it was loaded to merge and delete, give up
        if (intent.getBooleanExtra(BROADCAST_EXTRA_MERGE_AND_DELETE, false))
          return;

        if (loadedFilename != null && loadedFilename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater replies for downloads recorded in another cache file. Listeners get
   * DOWNLOADED in every case, and the foreground count drops only for URIs this service still
   * holds as pending.
   */
  public class AudioCacheUpdaterReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (UPDATER_BROADCAST_SAVED.equals(action)) {
        final String uri = intent.getStringExtra(BROADCAST_EXTRA_KEY);
        if (uri != null && uri.length() > 0) {
          final String toPath = intent.getStringExtra(BROADCAST_EXTRA_PATH);
          // The autoplay intent travels with the extras copied from the original downloader
          // broadcast, so playback starts only once the other cache file has recorded the
          // download.
          if (intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false)) {
            final PendingIntent pendingIntent = intent.getParcelableExtra(BROADCAST_EXTRA_AUTOPLAY_INTENT);
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException ignore) {
              }
            }
          }

          // Only pending downloads are counted in activeDownloads
          if (isPending(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(uri, toPath);
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(uri, toPath);
          }
        }
      }

      if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
        final String uri = intent.getStringExtra(BROADCAST_EXTRA_KEY);
        if (uri != null && uri.length() > 0) {
          // Only pending downloads are counted in activeDownloads
          if (isPending(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      if (UPDATER_BROADCAST_ERROR.equals(action)) {
        final String uri = intent.getStringExtra(BROADCAST_EXTRA_KEY);
        if (uri != null && uri.length() > 0) {
          // Only pending downloads are counted in activeDownloads
          if (isPending(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Actions accepted by onStartCommand; any other action falls through and does nothing.
   */
  public static final String ACTION_START = "com.prirenia.bests.AudioCache.action.START";
  // Other actions to control service
  public static final String ACTION_SAVE_CACHE = "com.prirenia.bests.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_LOAD_CACHE = "com.prirenia.bests.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_SET_ITEM = "com.prirenia.bests.AudioCache.action.SET_ITEM";
  public static final String ACTION_DOWNLOAD = "com.prirenia.bests.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE = "com.prirenia.bests.AudioCache.action.DELETE";

  // Broadcast notifications
  public static final String BROADCAST_SAVED = "com.prirenia.bests.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_LOADED = "com.prirenia.bests.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_CANCELLED = "com.prirenia.bests.AudioCache.broadcast.CANCELLED";
  public static final String BROADCAST_STATUS_CHANGE = "com.prirenia.bests.AudioCache.broadcast.STATUS_CHANGE";
  public static final String BROADCAST_DOWNLOADING = "com.prirenia.bests.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_DOWNLOADED = "com.prirenia.bests.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_ALREADY_IN_CACHE = "com.prirenia.bests.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String BROADCAST_DELETED = "com.prirenia.bests.AudioCache.broadcast.DELETED";
  public static final String BROADCAST_ERROR = "com.prirenia.bests.AudioCache.broadcast.ERROR";

  // Broadcasts received from the helper services
  private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.prirenia.bests.FileDownloader.broadcast.DOWNLOADED";
  private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.prirenia.bests.FileDownloader.broadcast.DOWNLOADING";
  private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.prirenia.bests.FileDownloader.broadcast.PROGRESS";
  private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.prirenia.bests.FileDownloader.broadcast.CANCELLED";
  private static final String DOWNLOADER_BROADCAST_ERROR = "com.prirenia.bests.FileDownloader.broadcast.ERROR";
  private static final String SAVER_BROADCAST_SAVED = "com.prirenia.bests.AudioCacheSaver.broadcast.SAVED";
  private static final String SAVER_BROADCAST_CANCELLED = "com.prirenia.bests.AudioCacheSaver.broadcast.CANCELLED";
  private static final String SAVER_BROADCAST_ERROR = "com.prirenia.bests.AudioCacheSaver.broadcast.ERROR";
  private static final String LOADER_BROADCAST_LOADED = "com.prirenia.bests.AudioCacheLoader.broadcast.LOADED";
  private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.prirenia.bests.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String LOADER_BROADCAST_CANCELLED = "com.prirenia.bests.AudioCacheLoader.broadcast.CANCELLED";
  private static final String LOADER_BROADCAST_ERROR = "com.prirenia.bests.AudioCacheLoader.broadcast.ERROR";
  private static final String UPDATER_BROADCAST_SAVED = "com.prirenia.bests.AudioCacheUpdater.broadcast.SAVED";
  private static final String UPDATER_BROADCAST_CANCELLED = "com.prirenia.bests.AudioCacheUpdater.broadcast.CANCELLED";
  private static final String UPDATER_BROADCAST_ERROR = "com.prirenia.bests.AudioCacheUpdater.broadcast.ERROR";
  /**
   * Action used to start AudioCacheUpdater for a download that finished for another cache file.
   */
  private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.prirenia.bests.AudioCacheUpdater.action.SET_DOWNLOADED";

  // Extras for broadcasts
  private static final String BROADCAST_EXTRA_FILENAME = "com.prirenia.bests.extra.FILENAME";
  private static final String BROADCAST_EXTRA_ONLY_IF_CHANGED = "com.prirenia.bests.extra.ONLY_IF_CHANGED";
  private static final String BROADCAST_EXTRA_MERGE_AND_DELETE = "com.prirenia.bests.extra.MERGE_AND_DELETE";
  private static final String BROADCAST_EXTRA_ITEM_FILE = "com.prirenia.bests.extra.FILE";
  private static final String BROADCAST_EXTRA_ITEM_STATE = "com.prirenia.bests.extra.STATUS";
  private static final String BROADCAST_EXTRA_FROM_URI = "com.prirenia.bests.extra.FROM_URI";
  private static final String BROADCAST_EXTRA_TO_PATH = "com.prirenia.bests.extra.TO_PATH";
  private static final String BROADCAST_EXTRA_ERROR_MESSAGE = "com.prirenia.bests.extra.ERROR_MESSAGE";
  private static final String BROADCAST_EXTRA_AUDIO_CACHE_FILENAME = "com.prirenia.bests.extra.AUDIO_CACHE_FILENAME";
  private static final String BROADCAST_EXTRA_OVERWRITE = "com.prirenia.bests.extra.OVERWRITE";
  private static final String BROADCAST_EXTRA_AUTOPLAY = "com.prirenia.bests.extra.AUTOPLAY";
  private static final String BROADCAST_EXTRA_AUTOPLAY_INTENT = "com.prirenia.bests.extra.AUTOPLAY_INTENT";
  private static final String BROADCAST_EXTRA_KEY = "com.prirenia.bests.extra.KEY";
  private static final String BROADCAST_EXTRA_PATH = "com.prirenia.bests.extra.PATH";
  private static final String BROADCAST_EXTRA_PROGRESS_BYTES = "com.prirenia.bests.extra.PROGRESS_BYTES";
  private static final String BROADCAST_EXTRA_TOTAL_BYTES = "com.prirenia.bests.extra.TOTAL_BYTES";
  private static final String BROADCAST_EXTRA_ACCEPT_HEADER = "com.prirenia.bests.extra.ACCEPT_HEADER";
  private static final String BROADCAST_EXTRA_TIMESTAMP = "com.prirenia.bests.extra.TIMESTAMP";
  private static final String BROADCAST_EXTRA_UNACCEPTABLE_MIME_TYPES = "com.prirenia.bests.extra.UNACCEPTABLE_MIME_TYPES";

  /**
   * Size argument passed to every new AudioCacheMap this service creates.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  @Override
  public IBinder onBind(final Intent intent) {
    // Each bind returns a new ServiceBinder wrapping this service, so bound clients call the
    // public methods directly.
    return new ServiceBinder<>(this);
  }

  /**
   * After onDestroy sets `cache` to null, this and the other accessors return false, "" or
   * CacheItem.empty() instead of throwing.
   */
  public final boolean isTracked(final String track) {
    if (cache != null)
      return cache.contains(track);
    return false;
  }

  public final boolean hasFile(final String track) {
    if (cache != null)
      return cache.hasFile(track);
    return false;
  }

  public final String getFilePath(final String track) {
    if (cache != null)
      return cache.getFilePath(track);
    return "";
  }
  public final String getFileName(final String track) {
    if (cache != null)
      return cache.getFileName(track);
    return "";
  }
  public final String getCacheDirectory() {
    if (cache != null)
      return cache.getDirectory();
    return "";
  }

  public final CacheItem getItem(final String track) {
    if (cache != null)
      return cache.getItem(track);
    return CacheItem.empty();
  }

  public final void setItemState(final String track,
                           final CacheItem.ItemState state) {
    if (cache != null)
      cache.setState(track, state);
  }

  public final void setItemProgress(final String track,
                              final int progress) {
    if (cache != null)
      cache.setProgress(track, progress);
  }

  public final void setItemProgressState(final String track, final int progress, final CacheItem.ItemState state) {
    if (cache != null)
      cache.setProgressAndState(track, progress, state);
  }

  public final void setItemPinned(final String track,
                            final boolean pinned) {
    // The pinned flag is stored through setDownloaded. That is the same flag a completed download
    // sets to true and delete sets to false.
    if (cache != null)
      cache.setDownloaded(track, pinned);
  }

  private void broadcastSaved(final String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Always writes the current map, whatever the filename. startSaver registers that map under the
   * given name before the saver starts.
   */
  final void save(final String filename) {
    startSaver(filename, cache);
  }

  /**
   * Saves under currentFilename. When no cache file is current, the name is empty and startSaver
   * does nothing.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      startSaver(currentFilename, cache);
    }
  }

  final void broadcastLoaded(final String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Switches `cache` to the map registered for filename, wiring this service's listeners into it.
   * With doCopy, it first merges the old current map's entries into it. With no registered map, it
   * creates an empty one, registers it and starts loading the file into it.
   */
  final void setCurrentCache(final String filename, final boolean doCopy) {
    // Reuse the registered cache for this filename, or create one and start loading it
    AudioCacheMap registeredCache = getCache(filename);
    if (registeredCache == null) {
      cache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
      cache.statusListener = statusListener;
      registerCache(filename, cache);
      load(filename);
    } else {
      registeredCache.removalListener = removalListener;
      registeredCache.statusListener = statusListener;
      if (doCopy && cache != null && registeredCache != cache)
        registeredCache.copyFrom(cache);
      cache = registeredCache;
    }
    // Set after the map changes. A receiver that runs later then sees a map and a filename that
    // belong together.
    currentFilename = filename;
  }

  final void broadcastCancelled(final String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_CANCELLED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Null, empty and already-loading names are ignored. loadingFilename is set before the loader
   * starts, so repeated requests are dropped until the loader reports back.
   */
  final void load(final String filename) {
    if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
      return;

    final Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);

    loadingFilename = filename;

    startService(intent);

    // Clear the queued load if it is this one
    if (filename.equals(queuedFilename))
      queuedFilename = "";
  }

  final void broadcastDownloading(final String fromUri, final String toPath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
    broadcastIntent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastDownloaded(final String fromUri, final String toPath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_DOWNLOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
    broadcastIntent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  // Broadcasts DELETED if the file was deleted, ERROR if deleting it failed
  public final boolean delete(final String suri) {
    if (cache != null && suri != null && suri.length() > 0 && StorageState.isAvailable() && cache.hasFile(suri)) {
      final String path = cache.getFilePath(suri);
      if (path != null && path.length() > 0) {
        if (new File(path).exists()) {
          (new FileDeleteTask(new FileDeleteTask.DeleteListener() {
            @Override
            public void deleted(final boolean successful) {
              if (successful) {
                // Runs when the FileDeleteTask finishes and uses the suri and path captured here.
                // On failure the item keeps its downloaded flag and state.
                cache.setDownloaded(suri, false);
                cache.setState(suri, CacheItem.ItemState.READY);
                broadcastDeleted(suri, path);
              } else {
                broadcastErrorMessage(suri, getString(R.string.unable_to_delete_file, path));
              }
            }
          })).execute(path);
        } else {
          cache.setDownloaded(suri, false);
          cache.setState(suri, CacheItem.ItemState.READY);
        }
      }
      return true;
    }
    return false;
  }

  final void broadcastErrorMessage(final String file, final String message) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, message);
    broadcastIntent.putExtra(BROADCAST_EXTRA_ITEM_FILE, file);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastError() {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // An empty file extra marks an error that belongs to no single item.
    broadcastIntent.putExtra(BROADCAST_EXTRA_ITEM_FILE, "");
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  public final boolean startDownload(final String uri) {
    return download(uri, false, false, null);
  }

  // Returns true if the download was queued, is already pending, or the file is already in cache
  public final boolean download(final String suri, final boolean override, final boolean autoplay, final PendingIntent pendingIntent) {
    if (isPending(suri))
      return true;
    if (cache != null && suri != null && suri.length() > 0) {
      // The disk check is reached only when override is false and a file is recorded, so
      // getFilePath is never asked for an unrecorded URI.
      if (override || !cache.hasFile(suri) || !(new File(cache.getFilePath(suri))).exists()) {
        if (StorageState.isAvailable()) {
          // Only a download that starts goes foreground and counts in activeDownloads.
          showForeground(getNotificationBuilder().setContentText("").build());
          // Start download of file to cache
          cache.setState(suri, CacheItem.ItemState.QUEUED);

          // Create directories if necessary
          final File dest = new File(cache.getDirectory());
          // The result of mkdirs is not checked, so a directory that cannot be created shows up
          // later as a downloader error.
          dest.mkdirs();

          // A new name is assigned before the path is read for TO_PATH, so the download goes to
          // the new file rather than over the old one.
          final String fileName = cache.newFileName(suri);
          cache.setFileName(suri, fileName);
          final ArrayList<String> unacceptableTypes = new ArrayList<>();
          unacceptableTypes.add("text/html");
          final Intent i = new Intent(this, FileDownloader.class);
          i.putExtra(BROADCAST_EXTRA_FROM_URI, suri);
          i.putExtra(BROADCAST_EXTRA_TO_PATH, cache.getFilePath(suri));
          i.putExtra(BROADCAST_EXTRA_ACCEPT_HEADER, "audio/*");
          i.putExtra(BROADCAST_EXTRA_AUTOPLAY, autoplay);
          // Lets the receiver tell whether the reply is still for the current cache. If the
          // current cache has changed by then, the completion goes through the AudioCacheUpdater
          // path instead.
          i.putExtra(BROADCAST_EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
          i.putExtra(BROADCAST_EXTRA_TIMESTAMP, System.currentTimeMillis());
          if (pendingIntent != null)
            i.putExtra(BROADCAST_EXTRA_AUTOPLAY_INTENT, pendingIntent);
          i.putExtra(BROADCAST_EXTRA_OVERWRITE, false);
          i.putStringArrayListExtra(BROADCAST_EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
          startService(i);

          // Added after the start call. The later DOWNLOADING broadcast adds it again, and the set
          // ignores the duplicate.
          addPending(suri);

          return true;
        } else {
          return false;
        }
      } else { // If we already have the file, assume it is completely downloaded (not partially), even though that might occasionally be incorrect
        // Mark the file as ready
        cache.setState(suri, CacheItem.ItemState.READY);

        broadcastAlreadyInCache(suri, cache.getFilePath(suri));
        return true;
      }
    }

    return false;
  }

  private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
    broadcastIntent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastDeleted(final String fromUri, final String toPath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_DELETED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
    broadcastIntent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  LocalBroadcastManager localBroadcastManager;

  /**
   * Package-visible so isCacheLoaded can read it. An empty string means no cache file is current.
   */
  String currentFilename = "";
  /**
   * Empty when no save is tracked. Set by startSaver and cleared by any saver result for the same
   * file.
   */
  private String savingFilename;
  /**
   * Empty when no load is tracked. Set by load() and cleared by the loader results.
   */
  private String loadingFilename;
  /**
   * A load waiting for the current save to finish. The saver receiver starts it and then clears
   * it.
   */
  private String queuedFilename = "";

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Attached to every map this service makes current. Each removal report from a map becomes
   * DELETED, or an ERROR message carrying the path.
   */
  private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
    @Override
    public void onRemoved(final String fromUri, final String toPath, final boolean success) {
      if (success) {
        broadcastDeleted(fromUri, toPath);
      } else {
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
      }
    }
  };


  /**
   * Wall-clock milliseconds, both 0 at start, so nothing counts as changed until a status change
   * or load result sets lastChangedTime.
   */
  private long lastSavedTime, lastChangedTime;
  /**
   * Field initializers run in textual order, so removalListener is already set here but
   * statusListener is still null. onCreate attaches statusListener afterwards.
   */
  AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
  /**
   * Records the change time that saveIfChanged relies on, broadcasts STATUS_CHANGE with the state
   * name and URI, then passes the change to statusCallback if one is set.
   */
  private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
    @Override
    public void onStatusChanged(final String uri, final CacheItem.ItemState state) {
      lastChangedTime = System.currentTimeMillis();

      // Broadcast within service
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(BROADCAST_EXTRA_ITEM_STATE, state.name());
      broadcastIntent.putExtra(BROADCAST_EXTRA_ITEM_FILE, uri);

      localBroadcastManager.sendBroadcast(broadcastIntent);

      // Forward to the status callback
      if (statusCallback != null)
        statusCallback.onStatusChanged(uri, state);
    }
  };
  /**
   * Optional second receiver of status changes; null means only the broadcast is sent.
   */
  private AudioCacheApi.StatusListener statusCallback;

  private NotificationManager notificationManager;
  // Non-null when a notificationBuilder has been created
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Downloads started by download() that have not yet been matched by a terminal broadcast for a
   * foreground or pending URI.
   */
  private int activeDownloads;

  /**
   * Built once on the "audio_cache" channel created in onCreate, then reused. Text and progress
   * set for one notification carry over until they are set again, which is why download() resets
   * the content text to "".
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  // Set of all downloads that are currently waited for in a foreground notification and broadcasted with some result
  private Set<String> pendingDownloads;

  private void addPending(final String suri) {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(suri);
  }

  final boolean isPending(final String suri) {
    return pendingDownloads != null && suri != null && pendingDownloads.contains(suri);
  }

  /**
   * Static, so it is shared by every instance and the static helpers, and it outlives onDestroy
   * within the process. ConcurrentHashMap allows access from other threads.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * An empty or null filename is ignored; a null map removes that file's entry.
   */
  public static void registerCache(final String filename, final AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry == null)
        cacheRegistry = new ConcurrentHashMap<>();
      if (cacheRegistry != null) {
        if (cache != null)
          cacheRegistry.put(filename, cache);
        else
          cacheRegistry.remove(filename);
      }
    }
  }

  public static AudioCacheMap getCache(final String filename) {
    if (filename != null && filename.length() > 0 && cacheRegistry != null)
      return cacheRegistry.get(filename);
    return null;
  }

  /**
   * Keeps the map in the registry under filename, so the saver and later setCurrentCache calls
   * find it. A null map is ignored.
   */
  public static void saveCache(final String filename, final AudioCacheMap cache) {
    if (cache != null)
      registerCache(filename, cache);
  }

  // A file is loaded when its map is registered or it is the service's current cache
  public static boolean isCacheLoaded(final AudioCacheService service, final String filename) {
    return getCache(filename) != null ||
        (service != null && filename != null && filename.length() > 0 && filename.equals(service.currentFilename));
  }

  /**
   * Saves the current cache file, then drops it as the current cache: its map stays registered
   * for the saver, and no longer reports to this service.
   */
  public final void closeCache(final String filename) {
    // Saves before swapping, so startSaver registers and writes the real map rather than EMPTY.
    // Detaching the listeners keeps the registered map from reaching this service after the swap.
    if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
      save(filename);
      if (cache != null) {
        cache.statusListener = null;
        cache.removalListener = null;
      }
      // Accessors now work on AudioCacheMap.EMPTY instead of null until another cache is set.
      cache = AudioCacheMap.EMPTY;
      currentFilename = "";
    }
  }

  /**
   * Name of the private preferences file; each not-found flag is stored as "notfound_" followed by
   * the cache filename.
   */
  static final String PREFERENCES = "AudioCacheService";

  // Look up in preferences whether the filename was marked as not found
  static boolean isNotFound(final Context context, final String filename) {
    // An empty name returns false without reading preferences.
    if (filename.length() > 0) {
      final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      if (prefs != null) {
        return prefs.getBoolean("notfound_" + filename, false);
      }
    }
    return false;
  }

  // Remember in preferences that the filename was not found
  private static void markNotFound(final Context context, final String filename) {
    if (filename != null && filename.length() > 0) {
      final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          // apply() writes in the background, so a read straight afterwards from the same
          // preferences already sees the flag.
          editor.apply();
        }
      }
    }
  }

  private void showForeground(final Notification notification) {
    // Every download that download() starts comes through here; the receivers clamp the count
    // back to 0 when it underflows.
    ++activeDownloads;
    // Reuses the progress notification id, so progress updates replace this notification instead
    // of adding another.
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * True only when a change was recorded after the last successful save; equal times count as
   * saved.
   */
  private boolean hasChangedSinceSave() {
    return lastChangedTime > lastSavedTime;
  }

  private void startSaver(final String filename, final AudioCacheMap cacheMap) {
    // One save is tracked at a time. A second request for the file already being saved is dropped;
    // a request for another file replaces savingFilename, so only its result is matched.
    if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename))
      return;

    final Intent intent = new Intent(this, AudioCacheSaver.class);
    registerCache(filename, cacheMap);
    intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);

    savingFilename = filename;

    // Started as a foreground service; on Android O and later, the saver must then call
    // startForeground itself.
    ContextCompat.startForegroundService(this, intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    // Create notification channel for Oreo and later
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Replaces a null or the shared EMPTY map with a new one, then attaches statusListener, which
    // was still null when the field was initialized.
    if (cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
    cache.statusListener = statusListener;


    // Each receiver is registered only if it is not already set, so a repeated onCreate does not
    // register it twice. The saving and loading names start empty here.
    if (downloaderReceiver == null) {
      final IntentFilter broadcastFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
      broadcastFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
      broadcastFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
      broadcastFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
      broadcastFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
      }
    }

    if (saverReceiver == null) {
      final IntentFilter broadcastFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
      broadcastFilter.addAction(SAVER_BROADCAST_CANCELLED);
      broadcastFilter.addAction(SAVER_BROADCAST_ERROR);
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, broadcastFilter);
        savingFilename = "";
      }
    }



    if (loaderReceiver == null) {
      final IntentFilter broadcastFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
      broadcastFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
      broadcastFilter.addAction(LOADER_BROADCAST_CANCELLED);
      broadcastFilter.addAction(LOADER_BROADCAST_ERROR);
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      final IntentFilter broadcastFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
      broadcastFilter.addAction(UPDATER_BROADCAST_CANCELLED);
      broadcastFilter.addAction(UPDATER_BROADCAST_ERROR);
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Actions are compared with equals on the received action, so an unknown action does nothing
    // and the service still returns START_NOT_STICKY.
    final String action = intent.getAction();

    if (action.equals(ACTION_START)) {
      // Don't do anything special
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
      // Falls back to the current file. If both are empty, save() reaches startSaver with an empty
      // name and nothing happens.
      if (filename == null || filename.length() == 0)
        if (currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
      final boolean onlyIfChanged = intent.getBooleanExtra(BROADCAST_EXTRA_ONLY_IF_CHANGED, false);
      // With ONLY_IF_CHANGED the save is skipped unless a change came after the last successful
      // save.
      if (!onlyIfChanged || hasChangedSinceSave())
        save(filename);
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
      if (filename == null || filename.length() == 0)
        if (currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
      load(filename);
    } else if (action.equals(ACTION_SET_ITEM)) {
      // Nothing to do
    } else if (action.equals(ACTION_DOWNLOAD)) {
      final String suri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
      final boolean overwrite = intent.getBooleanExtra(BROADCAST_EXTRA_OVERWRITE, false);
      final boolean autoplay = intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false);
      final PendingIntent pendingIntent = intent.getParcelableExtra(BROADCAST_EXTRA_AUTOPLAY_INTENT);
      // Errors are reported only through broadcasts; the boolean result of download() is dropped
      // here.
      download(suri, overwrite, autoplay, pendingIntent);
    } else if (action.equals(ACTION_DELETE)) {
      final String suri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
      delete(suri);
    }

    // The system does not restart the service after killing it; state comes back only through a
    // new start or a load.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Receivers are removed before `cache` becomes null, so no late broadcast reaches a service
    // without a map. Clearing savingFilename lets the final saveIfChanged pass startSaver's
    // duplicate check.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Any save result now arrives after the receivers are gone, so this instance never sees it.
    saveIfChanged();

    if (cache != null) {
      cache.statusListener = null;
      cache.removalListener = null;
    }
    cache = null;

    super.onDestroy();
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    // Returning true makes the system call onRebind when a client binds again, instead of onBind.
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(final Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }
}
