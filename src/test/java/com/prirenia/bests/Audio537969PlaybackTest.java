/*
 * Robolectric tests that drive the Audio537969 screen end to end, with Host launching it, owning
 * the single AudioService it binds to, and delivering every intent it starts. The helpers keep one
 * rule: after any action, Host.pump runs so that started intents reach their services, and then
 * the main looper clock is advanced so that preparing and playback move forward. Assertions
 * compare the views with that same AudioService instance. Row 0 is "Low Tone" at 2000 ms and row 1
 * is "High Tone" at 3000 ms, the lengths Host registers for the bundled files.
 */
package com.prirenia.bests;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio537969PlaybackTest {
    /**
     * JUnit builds a new test object for each test, so each test gets a fresh Host, whose
     * constructor clears the statics left by the previous test.
     */
    private final Host host = new Host();
    private ActivityController<Audio537969> controller;
    private Audio537969 screen;

    /**
     * A null intent makes Host use the manifest's launcher intent; controller is kept so the
     * recreation test can rebuild the same activity.
     */
    private void open(Intent intent) {
        controller = host.launch(intent);
        screen = controller.get();
    }

    /**
     * This is the instance whose binder Host handed in, so it is the service the screen is bound
     * to.
     */
    private AudioService service() {
        return (AudioService) host.service(AudioService.class.getName());
    }

    /**
     * Pumping first lets pending service intents run before the clock moves; idleFor then runs
     * every delayed post due within millis, for example advancing a playing track by 1000 ms.
     */
    private void playFor(long millis) {
        host.pump();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The pump delivers any service intent the click started before the test asserts.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so index must
     * be a visible row; the 20 ms cover the 10 ms preparation Host gives each bundled track.
     */
    private void tapTrack(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        playFor(20);
    }

    /**
     * The screen's shuffle and repeat choices are read back from these preferences as enum names.
     */
    private SharedPreferences prefs() {
        return screen.getSharedPreferences("com.prirenia.bests.AudioActivity", 0);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        open(null);
        tapTrack(1);
        assertTrue(service().isPlaying());
        assertEquals("High Tone", text(R.id.track_title));
        // The 3000 ms High Tone length shows as 0:03, and the seek bar's maximum is that same
        // length in milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // 1000 ms of playback from 0:00 moves the current time to 0:01.
        playFor(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() {
        // The AutoPlayTrack extra asks for row 1 without any tap.
        open(new Intent(host.app, Audio537969.class).putExtra("AutoPlayTrack", 1));
        // 20 ms allows for binding and the 10 ms preparation before playback is checked.
        playFor(20);
        assertTrue(service().isPlaying());
        assertEquals("High Tone", text(R.id.track_title));
    }

    @Test
    public void controlsPauseResumeSkipAndStop() {
        open(null);
        tapTrack(0);
        playFor(500);
        click(R.id.pause);
        assertTrue(service().isPaused() && shown(R.id.play));
        // Position is recorded while paused so the next steps can prove it does not move and that
        // resuming starts from it.
        int position = service().getPosition();
        playFor(500);
        // While paused for 500 ms, the current time view is expected to be invisible.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(position, service().getPosition());
        click(R.id.play);
        assertTrue(service().isPlaying() && service().getPosition() >= position);
        assertTrue(shown(R.id.time_current));
        // From row 0, next goes to row 1 and prev returns to row 0; each change waits 20 ms for
        // preparation.
        click(R.id.next);
        playFor(20);
        assertEquals("High Tone", text(R.id.track_title));
        click(R.id.prev);
        playFor(20);
        assertEquals("Low Tone", text(R.id.track_title));
        // The track ends and, with repeat off, the list goes on
        playFor(2000);
        // Low Tone lasts 2000 ms, so after 2000 ms it has ended and playback has moved on to row
        // 1.
        assertEquals("High Tone", service().getCurrentTitle());
        assertEquals("High Tone", text(R.id.track_title));
        // Stop is chosen from the options menu; the pump delivers the intent it starts.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open(null);
        tapTrack(1);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands in for a drag to 2000 ms, which must seek
        // the service and show 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.pump();
        assertEquals(2000, service().getPosition());
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleTurnsOnAndOff() {
        open(null);
        // One tap on the shuffle indicator stores SHUFFLE, shows the toast and sets the service
        // mode; the menu item later switches back to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void repeatCyclesOffOneAll() {
        open(null);
        // toasts and modes are matched by index: taps go ONE_TRACK, ALL_TRACKS, OFF, so repeat
        // must start as OFF after launch.
        String[] toasts = {screen.getString(R.string.repeating_current_song),
                screen.getString(R.string.repeating_all_songs), screen.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
        }
        // The menu item sets ONE_TRACK directly, whatever the cycle position.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open(null);
        tapTrack(0);
        // Share starts an ACTION_SEND activity whose text is "Listening to " followed by the
        // playing title.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recreationKeepsTheTitleTheListPositionAndTheDialog() throws Exception {
        open(null);
        tapTrack(1);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(3);
        // Fed to onContextItemSelected, this item is expected to open an AlertDialog that, after
        // recreation, shows Low Tone in title_text.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // The dialog may not appear within one pump, so Host.await keeps pumping until it does.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The first fully visible row is recorded after the scroll; a value above 0 shows the
        // scroll took effect.
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        // recreate destroys and rebuilds the activity, and screen is reassigned so the helpers
        // read the new views.
        screen = controller.recreate().get();
        RecyclerView newList = screen.findViewById(R.id.recycler);
        // The new list is refilled asynchronously, so the wait lasts until its adapter holds all 4
        // tracks.
        host.await(() -> newList.getAdapter() != null && newList.getAdapter().getItemCount() == 4);
        assertEquals("High Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals(first, ((LinearLayoutManager) newList.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Low Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
