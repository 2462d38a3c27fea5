/*
 * Plays tracks with one MediaPlayer at a time. Start intents lead to play, pause, stop, previous
 * or next. startAt is the only path that loads a track: it releases the old player, picks a data
 * source and prepares it asynchronously; onPrepared then starts playback and onCompletion asks the
 * playlist for the next index. A PLAY naming a list the service does not hold fires the supplied
 * load intent and waits. The static running reference then lets handOver deliver the loaded list
 * and start the remembered index. Every state change is broadcast locally.
 */
package com.prirenia.bests;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: a bundled track from the assets, a downloaded one from its
 * cache file, anything else streamed from its url. Started with the action intents below, bound
 * for the getters, and reports through local broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused count as
     * prepared for duration, position and seeking.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.prirenia.bests.audio.action.";
    private static final String EXTRA = "com.prirenia.bests.extra.";
    private static final String BROADCAST = "com.prirenia.bests.broadcast.";

    // The running service, for the manager's hand-overs; set and read on the main thread only
    private static AudioService running;

    /** The track a pending PLAY plays once its list is handed over (see setAutoStart). */
    public int startIndex;
    /**
     * Set together with pendingId once the load intent is sent. Cleared when handOver plays the
     * list or when sending fails.
     */
    private boolean autoStart;
    /**
     * The id of the list a waiting PLAY asked for; handOver compares each loaded list's id to it.
     */
    private String pendingId;
    private final IBinder binder = new ServiceBinder<>(this);
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem item;
    /**
     * True only when the current track plays from its url, not from an asset or a cached file.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;

    /** The manager loaded a list: a PLAY that waits for a list with its id plays it now. */
    public static void onPlaylistLoaded(Playlist list) {
        handOver(list);
    }

    /** As onPlaylistLoaded, for the list the manager expanded from the resource arrays. */
    public static void onPlaylistExpanded(Playlist list) {
        handOver(list);
    }

    // The manager calls from its worker thread
    private static void handOver(final Playlist list) {
        // Posted to the main looper, so the checks of running, autoStart and pendingId, and the
        // call to startAt, run on the same thread as onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService s = running;
                // For example, after a PLAY for list "b" at index 3, a loaded list "a" is ignored
                // and the wait continues. A loaded "b" whose canPlay(3) is true plays track 3.
                if (s != null && s.autoStart && list != null && list.id != null
                        && list.id.equals(s.pendingId) && list.canPlay(s.startIndex)) {
                    s.autoStart = false;
                    s.playlist = list;
                    s.startAt(s.startIndex);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a PLAY that still waits for its list. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True unless paused: a paused session is not restarted by the screen's auto-play. */
    public boolean isActive() {
        // Also true while Stopped or Preparing.
        return state != PlaybackState.Paused;
    }

    public boolean isStreamingNow() {
        // stop() clears item, so a leftover streaming flag is not reported after stopping.
        return item != null && streaming;
    }

    public boolean hasCurrentTrack() {
        return item != null;
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public String getCurrentTitle() {
        return item != null ? item.title : "";
    }

    public int getDuration() {
        // -1 whenever the player is not prepared, including while Preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // Broadcasts the position that was asked for, not the one the player reports after
            // seeking.
            send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each new instance replaces the static reference. onDestroy clears it only while it still
        // points at this instance.
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** START only binds. */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Negative indices are clamped, so -2 plays index 0.
            int index = Math.max(0, intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A wait needs both an id and a load intent, and a held list with a different id.
            // Otherwise the index plays from the list already held.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                // Not our list: have it loaded, and play once onPlaylistLoaded hands it over
                pendingId = id;
                startIndex = index;
                try {
                    load.send();
                    // Set only after send() returns, and the list arrives later through a post to
                    // the main thread, so it always sees this flag.
                    autoStart = true;
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves nothing waiting, so a later hand-over for
                    // that id is ignored.
                    autoStart = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track pauses. Preparing or Paused is left as it is.
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getPreviousAction().equals(action)) {
            // startAt does nothing when the playlist has no item at the returned index.
            startAt(playlist.previous());
        } else if (playlist != null && getNextAction().equals(action)) {
            startAt(playlist.advance(Playlist.AdvanceMode.MANUAL));
        }
        // After the system kills the service it is not restarted to redeliver a null intent.
        return START_NOT_STICKY;
    }

    // The track paused at index resumes, the one playing at index goes on, any other starts
    private void play(int index) {
        AudioItem next = playlist != null ? playlist.itemAt(index) : null;
        // Urls are compared after normalisation, so the same track at another position only moves
        // the current index without restarting. A playing or preparing track is left alone.
        if (next != null && AudioItem.isSameTrack(next, item)) {
            playlist.setCurrentIndex(index);
            if (isPaused()) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startAt(index);
        }
    }

    private void startAt(int index) {
        AudioItem next = playlist.itemAt(index);
        if (next == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is created, so only one player exists at a
        // time.
        release();
        item = next;
        // Sent before setState(Preparing), so receivers see the new item while the previous state
        // is still current.
        send(broadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Null when no cache is registered under this name; the track then plays from its asset or
        // streams.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        streaming = false;
        try {
            if (next.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + next.url : next.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cache != null && cache.hasFile(next.url) && new File(cache.getFilePath(next.url)).exists()) {
                player.setDataSource(cache.getFilePath(next.url));
            } else {
                streaming = true;
                player.setDataSource(next.url);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Reached before the state becomes Preparing. fail() stops the service and reports the
            // error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getCurrentTitle()));
    }

    // ONE_TRACK replays, ALL_TRACKS wraps, OFF stops after the last track
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat mode. A negative result means playback has
        // ended.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next < 0) {
            stop();
        } else {
            startAt(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // Read before stop(), which clears item.
        String title = getCurrentTitle();
        stop();
        send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + title));
    }

    // Stopped holds no track; a bound screen keeps the service until it unbinds
    private void stop() {
        release();
        item = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean isPrepared() {
        // A non-null player counts only in Playing or Paused, because getDuration and
        // getCurrentPosition are not valid before onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
