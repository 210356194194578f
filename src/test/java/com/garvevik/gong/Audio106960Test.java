/*
 * Runs the Audio106960 screen end to end with a fresh set of real service instances for each test.
 * deliver() idles the main looper and hands every started intent to the matching instance:
 * onHandleIntent for the queued-job services and onStartCommand for the rest, all on the test's
 * thread. Binding is served through shadow registrations that return the services' own binders.
 * Playback goes through ShadowMediaPlayer, with asset data sources keyed by their offset. Every
 * started intent is kept in started, where jobs() and ringtoneRequest() read it. setUp clears
 * process-wide statics and tearDown destroys the screen and services, so that no receivers are
 * left on LocalBroadcastManager.
 */
package com.garvevik.gong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio106960Test {
    /**
     * Prefix of the extras carried by the intents sent to SetRingtoneService.
     */
    private static final String RINGTONE = "com.garvevik.gong.SetRingtoneService.";
    private static final String X = "com.garvevik.gong.extra.";
    /**
     * The screen's own cache file, which is merged into the shared one.
     */
    private static final String SCREENS = "Audio106960_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent started so far in order, binds included, as collected by deliver.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Service instances keyed by class name, the same form as an intent component's class name;
     * services() replaces the entries.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Controllers from every services() call in the test, all destroyed in tearDown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private SoundboardService svc;
    private AudioCacheService cache;
    private ActivityController<? extends Audio106960> controller;
    private Audio106960 activity;

    @Before
    public void setUp() throws IOException {
        // Assets are played from a descriptor into the resource apk: name them by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // A 60000 ms track with no preparation delay, registered under the same asset@offset name
        // the player will see.
        ShadowMediaPlayer.addMediaInfo(asset("bell.wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(asset("gong.wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Statics outlive a test: a new LocalBroadcastManager (screens and services of other test
        // classes may still listen on the old one), no cache maps, no cached playlist
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(SCREENS, null);
        Audio106960_PlaylistManager.setCachedPlaylist(null);
        // A test can call services() again to get new instances without repeating the static
        // resets.
        services();
    }

    // LocalBroadcastManager is one per process: the screen and services leave no receivers behind
    @After
    public void tearDown() {
        // A test may already have destroyed the screen itself.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Undoes the descriptor transform installed in setUp.
        DataSource.reset();
    }

    // Fresh services, the bound ones handing bindService their binders
    private void services() {
        for (Class<? extends Service> c : Arrays.asList(SoundboardService.class, AudioCacheService.class,
                Audio106960_PlaylistManager.class, AudioCacheLoader.class, AudioCacheSaver.class,
                AudioCacheUpdater.class, FileDownloader.class)) {
            services.add(Robolectric.buildService(c).create());
            // The controller just added is the last one, so its instance is the one stored under
            // the class name.
            running.put(c.getName(), services.get(services.size() - 1).get());
        }
        svc = (SoundboardService) running.get(SoundboardService.class.getName());
        cache = (AudioCacheService) running.get(AudioCacheService.class.getName());
        Intent bind = new Intent("com.garvevik.gong.soundboard.action.START", null, app, SoundboardService.class);
        // bindService for this intent, with the START action and the SoundboardService component,
        // yields svc's binder, so the screen talks to the same instance that the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), svc.onBind(bind));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
    }

    private void open() {
        open(Audio106960.class);
    }

    // Starts the screen as Android would
    private void open(Class<? extends Audio106960> screen) {
        // setup() takes the screen through create, start, resume and visible; deliver then runs
        // the jobs these started.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        deliver();
    }

    private void recreate() {
        // The controller stays the same but the activity is a new instance, so the field is
        // refreshed.
        controller.recreate();
        activity = controller.get();
        deliver();
    }

    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd(name);
        // Built from the apk descriptor and its offset, then named through the transform, so the
        // key matches what the player is given when the screen plays the asset.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        return source;
    }

    // Runs posted work and frames, handing each started intent to its service as Android would:
    // an IntentService's job runs in order, here on the test's thread. Others are only recorded.
    private void deliver() {
        Intent intent;
        do {
            // Each round also advances the clock by 50 ms, so short delayed posts run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            intent = shadowOf(app).getNextStartedService();
            // Intents for services outside running, such as SetRingtoneService or AudioService,
            // are recorded but not run.
            Service s = intent == null ? null : running.get(intent.getComponent().getClassName());
            if (intent != null) {
                started.add(intent);
            }
            if (s instanceof Audio106960_PlaylistManager) {
                ((Audio106960_PlaylistManager) s).onHandleIntent(intent);
            } else if (s instanceof AudioCacheLoader) {
                ((AudioCacheLoader) s).onHandleIntent(intent);
            } else if (s instanceof AudioCacheSaver) {
                ((AudioCacheSaver) s).onHandleIntent(intent);
            } else if (s instanceof AudioCacheUpdater) {
                ((AudioCacheUpdater) s).onHandleIntent(intent);
            } else if (s instanceof FileDownloader) {
                ((FileDownloader) s).onHandleIntent(intent);
            } else if (s != null && intent.getAction() != null) { // a bind is recorded too, without action
                // The remaining services are the bound ones, which also take commands.
                s.onStartCommand(intent, 0, 1);
            }
        } while (intent != null);
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 150 rounds 20 ms apart, about three seconds, for work done off the main thread;
        // it returns quietly on timeout, so callers assert afterwards.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // The playlist manager's jobs started so far
    private List<String> jobs() {
        List<String> jobs = new ArrayList<>();
        for (Intent intent : started) {
            if (Audio106960_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                // Keeps the last segment of the action, for example LOAD or EXPAND.
                jobs.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }
        return jobs;
    }

    // A long-press menu choice: group, and the row's position as item id
    private void context(int group, int position) {
        // The screen reads the row from the item id, so the position is passed as the id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private View row(int position) {
        // Child index equals position only while every row is laid out, which holds for the
        // two-row sample list.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The action bar's own menu, prepared afresh as the framework does after invalidation.
    private Menu optionsMenu() {
        // Invalidating and then delivering lets the toolbar rebuild its menu against the screen's
        // current state.
        activity.supportInvalidateOptionsMenu();
        deliver();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private AlertDialog longPress(int position) {
        assertTrue(row(position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The dialog's list adapter holds the context menu's MenuItems themselves.
            titles.add(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void choose(AlertDialog menu, int index) {
        menu.getListView().performItemClick(null, index, 0);
        deliver();
    }

    // The app-op behind Settings.System.canWrite, as the settings screen sets it
    private void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes Settings.System.canWrite return false, and MODE_ALLOWED makes it
        // return true.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private Intent ringtoneRequest() {
        for (Intent intent : started) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                // Takes out the first ringtone request, so a later call sees the next one or null;
                // the loop returns right after the removal, so iteration never resumes.
                started.remove(intent);
                return intent;
            }
        }
        return null;
    }

    @Test
    public void opensWithTitleAndOneRowPerSampleTrack() {
        open();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(app.getString(R.string.Audio106960_activity_title), bar.getTitle());
        // the only screen of the app: nothing to go up to
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        String[] titles = app.getResources().getStringArray(R.array.Audio106960_track_titles);
        assertEquals(Arrays.asList("Bell", "Gong"), Arrays.asList(titles));
        // The rows are all laid out, one per sample title.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.item_title)).getText().toString());
        }
    }

    // On a 360dp-wide portrait screen each control's label stands on one line
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-port")
    public void controlLabelsReadWhole() {
        open();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(1, ((TextView) activity.findViewById(id)).getLineCount());
        }
    }

    @Test
    public void tappingARowPlaysItAndTheStatusLineFollowsErrors() throws IOException {
        open();
        row(1).performClick();
        deliver();
        assertTrue(svc.isPlaying());
        assertEquals("Gong", svc.getCurrentItem().title);
        // The current track's row is the only one marked activated.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        // Preparing the bell now fails: the service stops and the status line shows the error with
        // the track's title.
        ShadowMediaPlayer.addException(asset("bell.wav"), new IOException("unreadable"));
        row(0).performClick();
        deliver();
        assertTrue(svc.isStopped());
        assertEquals(app.getString(R.string.audio_error_playing, "Bell"), text(R.id.track_title));
    }

    @Test
    public void controlsDriveTheServiceHoldingThisPlaylistElseMoveTheSelection() {
        open();
        click(R.id.play);
        assertTrue(svc.isPlaying());
        assertEquals("Bell", svc.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(svc.isPaused());
        click(R.id.next);
        assertEquals("Gong", svc.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Bell", svc.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(svc.isStopped());
        click(R.id.indicator_shuffle);
        // Shuffle gives no toast, unlike repeat.
        assertNull(ShadowToast.getLatestToast());

        // The service holds no playlist: prev and next only move the list's selection.
        svc.setPlaylist(null);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
        assertNull(svc.getPlaylist());
        assertTrue(svc.isStopped());
    }

    @Test
    public void repeatCyclesThroughItsModesAndOutlivesARestart() {
        open();
        // Parallel arrays: click i gives toast i and mode i, starting from ONE_TRACK after the
        // initial OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], svc.getRepeatMode());
        }
        Menu menu = optionsMenu();
        // With only local sample tracks there is nothing to expand, so no refresh item is offered.
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_all, 0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // A new screen with a new service builds its playlist in the saved mode.
        controller.pause().stop().destroy();
        // A new SoundboardService instance, so the mode asserted next has to come from what was
        // saved.
        services();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        optionsMenu().performIdentifierAction(R.id.repeat_mode_single, 0);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        // Saved as the enum's name under REPEAT_MODE in that preferences file.
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.garvevik.gong.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuStopsPlaybackAndHasNoCurrentTrackToGoTo() {
        open();
        row(0).performClick();
        deliver();
        assertTrue(svc.isPlaying());
        Menu menu = optionsMenu();
        assertTrue(menu.performIdentifierAction(R.id.stop, 0));
        deliver();
        assertTrue(svc.isStopped());
        // Once playback is stopped, going to the current track only shows a toast.
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSetsASoundThroughWriteSettingsAndStoragePermission() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        AlertDialog menu = longPress(0);
        // With telephony present the menu has four entries, the ringtone first.
        assertEquals(Arrays.asList(app.getString(R.string.audio_context_menu_ringtone),
                app.getString(R.string.audio_context_menu_notification_sound),
                app.getString(R.string.audio_context_menu_alarm_sound),
                app.getString(R.string.audio_context_menu_track_info)), titles(menu));
        // Entry 1 is the notification sound, which needs write-settings access first, so a confirm
        // dialog comes up.
        choose(menu, 1);

        // Write-settings access first: confirmed, granted in the settings screen (request 50)
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliver();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // then the storage permission, granted: the notification sound (2) is set
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // After the grant the screen starts SetRingtoneService; its type 2 matches
        // RingtoneManager.TYPE_NOTIFICATION.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        deliver();
        Intent set = ringtoneRequest();
        assertEquals(2, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Bell", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);

        // A denied permission drops the request.
        choose(longPress(1), 2);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        deliver();
        assertNull(ringtoneRequest());

        // With the permission held, the alarm choice (group 3) sets type 4 at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(longPress(1), 2);
        set = ringtoneRequest();
        // Type 4 matches RingtoneManager.TYPE_ALARM.
        assertEquals(4, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Gong", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
    }

    @Test
    public void withoutTelephonyNoRingtoneAndRefusedWriteSettingsDropsTheRequest() {
        open();
        // With no phone type the ringtone entry is left out, so entry 0 is now the notification
        // sound.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        AlertDialog menu = longPress(0);
        assertEquals(Arrays.asList(app.getString(R.string.audio_context_menu_notification_sound),
                app.getString(R.string.audio_context_menu_alarm_sound),
                app.getString(R.string.audio_context_menu_track_info)), titles(menu));
        choose(menu, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliver();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled settings screen leads to no storage permission request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // a later grant finds nothing pending
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Even with access now allowed, a late result with code 50 finds no pending choice and
        // requests nothing.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void recreateKeepsTheStatusLineAndReshowsTheTrackInfoDialog() throws Exception {
        open();
        ShadowMediaPlayer.addException(asset("gong.wav"), new IOException("unreadable"));
        row(1).performClick();
        deliver();
        String status = app.getString(R.string.audio_error_playing, "Gong");
        assertEquals(status, text(R.id.track_title));

        // Track info (context group 6) for the bell: the wait dialog, then the info dialog.
        choose(longPress(0), 3);
        Dialog info = null;
        // The info dialog comes after a wait dialog, so the loop keeps delivering and checks the
        // latest dialog up to 100 times, 20 ms apart.
        for (int i = 0; i < 100 && info == null; i++) {
            deliver();
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a showing support AlertDialog counts; the wait dialog does not stop the loop.
            if (latest instanceof android.support.v7.app.AlertDialog && latest.isShowing()) {
                info = latest;
            }
            Thread.sleep(20);
        }
        assertNotNull(info);
        assertEquals("Bell", ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        recreate();
        // The error text on the status line survives the recreate.
        assertEquals(status, text(R.id.track_title));
        // Robolectric's ShadowActivity keeps showDialog's dialogs itself, outside the state the
        // framework saves, so the test does the framework's part: it shows dialog 2 again by id.
        activity.showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        // The dialog is built anew for the new screen, yet it shows the same track.
        assertNotSame(info, again);
        assertTrue(again.isShowing());
        assertEquals("Bell", ((TextView) again.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short high bell", ((TextView) again.findViewById(R.id.description_text)).getText().toString());
    }

    // The screen with a remote track file, which makes its playlist expandable (the manager
    // expands from its own resources: the two sample tracks)
    public static class RemoteTracks extends Audio106960 {
        /**
         * Created once, so every getResources call returns the same instance.
         */
        private Resources remote;

        @Override
        public Resources getResources() {
            final Resources res = super.getResources();
            if (remote == null) {
                remote = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Only the track file list changes; its second entry is remote, which is
                        // what makes the playlist expandable.
                        return id == R.array.Audio106960_track_files
                                ? new String[] {"bell.wav", "https://example.com/a.mp3"} : super.getStringArray(id);
                    }
                };
            }
            return remote;
        }
    }

    @Test
    public void expandablePlaylistIsExpandedSavedLoadedAndRefreshed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap shared = new AudioCacheMap(10, null);
        // The bell is marked cached but given a file name that does not exist.
        shared.setCached("bell.wav", true);
        shared.setFileName("bell.wav", "gone.wav");
        shared.write(app.getFileStreamPath("audio_cache.dat"));
        open(RemoteTracks.class);
        // No file yet: LOAD answers NOT_LOADED, which starts an EXPAND that saves after
        assertEquals(Arrays.asList("LOAD", "EXPAND"), jobs());
        assertEquals("Gong", ((TextView) row(1).findViewById(R.id.item_title)).getText().toString());
        // The expanded playlist is synced: the bell's cached mark without a file is dropped
        waitUntil(() -> !cache.getCacheItem("bell.wav").cached);
        assertFalse(cache.getCacheItem("bell.wav").cached);
        // The expand saved the playlist, so the next screen finds a file.
        assertTrue(app.getFileStreamPath("Audio106960_playlist.json").exists());

        controller.pause().stop().destroy();
        deliver();
        // Cleared so that jobs() reports only the second screen's jobs.
        started.clear();
        open(RemoteTracks.class);
        // PLAYLIST_LOADED: the list shows the file's playlist and saves it back
        assertEquals(Arrays.asList("LOAD", "SAVE"), jobs());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

        Menu menu = optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // While the refresh runs, its action view stays expanded; delivering the EXPAND job
        // collapses it.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        deliver();
        assertEquals(Arrays.asList("LOAD", "SAVE", "EXPAND"), jobs());
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    }

    @Test
    public void connectingOpensTheSharedCacheMergesTheScreensFileOnceAndSyncsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap screens = new AudioCacheMap(10, null);
        // The screen's own file holds one entry the shared file lacks.
        screens.setState("http://x/old.mp3", CacheItem.CacheItemState.DOWNLOADED);
        screens.write(app.getFileStreamPath(SCREENS));
        // The shared cache file: the bell marked cached without its file, the gong downloaded, not marked
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setCached("bell.wav", true);
        shared.setFileName("bell.wav", "gone.wav");
        shared.setState("gong.wav", CacheItem.CacheItemState.DOWNLOADED);
        shared.setFileName("gong.wav", "gong.wav");
        // The gong's downloaded entry gets a real file in the cache directory, the bell's does
        // not.
        new File(shared.getDirectory()).mkdirs();
        assertTrue(new File(shared.getDirectory(), "gong.wav").createNewFile());
        shared.write(app.getFileStreamPath("audio_cache.dat"));

        // Connected: the sync task runs once the loader has read the file, the merge when its loader is delivered
        open();
        waitUntil(() -> cache.getCacheItem("gong.wav").cached && !cache.getCacheItem("bell.wav").cached);
        // The service works on the shared file, and its map is the same object kept in the static
        // registry.
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        // The entry from the screen's file was merged in.
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getCacheItem("http://x/old.mp3").state);
        assertTrue(cache.getCacheItem("gong.wav").cached);
        assertFalse(cache.getCacheItem("bell.wav").cached);
        assertTrue(AudioCacheService.wasNotFound(app, SCREENS));
        // The screen's file is removed after the merge, and wasNotFound reports it as missing.
        waitUntil(() -> !app.getFileStreamPath(SCREENS).exists());
        assertFalse(app.getFileStreamPath(SCREENS).exists());

        controller.pause().stop().destroy();
        open();
        // Across both openings only one intent named the screen's file, so the merge ran once.
        assertEquals(1, started.stream().filter(i -> SCREENS.equals(i.getStringExtra(X + "FILENAME"))).count());
    }

    @Test
    public void contextGroupsPlayPauseStopAndDriveTheCache() throws Exception {
        open();
        String r1 = "http://127.0.0.1:9/r1.mp3", r2 = "http://127.0.0.1:9/r2.mp3";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio106960/playlist_0";
        expander.setTracks(new String[] {"bell.wav", r1, r2}, new String[] {"Bell", "R1", "R2"},
                new String[] {"", "", ""}, new String[] {"0", "0", "0"});
        // Three tracks, two of them remote; the PLAYLIST_LOADED broadcast makes the screen show
        // this cached playlist.
        Audio106960_PlaylistManager.setCachedPlaylist(expander.build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.garvevik.gong.Audio106960.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        deliver();

        // Group 14 on row 0 makes the bell the current track.
        context(14, 0);
        deliver();
        assertEquals("Bell", svc.getCurrentItem().title);
        context(16, 1); // not the current track
        deliver();
        // Group 16 on a row that is not the current track leaves playback as it is; on the current
        // row it pauses, 15 resumes and 17 stops.
        assertTrue(svc.isPlaying());
        context(16, 0);
        deliver();
        assertTrue(svc.isPaused());
        context(15, 0);
        deliver();
        assertTrue(svc.isPlaying());
        context(17, 0);
        deliver();
        assertTrue(svc.isStopped());

        // Download and play: the cache service starts the download, AudioService plays after it
        context(11, 1);
        // No deliver follows, so started intents stay in the shadow's queue and each can be taken
        // in turn.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(r1, download.getStringExtra(X + "FROM_URI"));
        assertTrue(download.getBooleanExtra(X + "AUTOPLAY", false));
        // The PendingIntent's saved intent is what plays track 1 once the download is done.
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(X + "AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.garvevik.gong.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(X + "TRACK_INDEX", -1));
        context(12, 2);
        download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(r2, download.getStringExtra(X + "FROM_URI"));
        assertFalse(download.getBooleanExtra(X + "AUTOPLAY", true));
        // Group 12 downloads without autoplay and marks the entry QUEUED straight away.
        assertEquals(CacheItem.CacheItemState.QUEUED, cache.getCacheItem(r2).state);
        // Row 0 is not queued, so group 13 starts nothing there; on row 2 it starts a cancel, and
        // it is the only start.
        context(13, 0); // nothing queued
        context(13, 2);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.garvevik.gong.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(r2, cancel.getStringExtra(X + "FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());

        cache.setItemSize(r1, 500);
        context(18, 1);
        // Group 18 sets the stored size of the entry back to zero.
        assertEquals(0, cache.getCacheItem(r1).size);
        File file = new File(cache.getFilePath(r2));
        assertTrue(file.createNewFile());
        cache.setItemCached(r2, true);
        context(19, 2);
        // Group 19 deletes the cached file and clears the mark; waitUntil covers work that
        // finishes later.
        waitUntil(() -> !cache.getCacheItem(r2).cached);
        assertFalse(cache.getCacheItem(r2).cached);
        assertFalse(file.exists());
    }

    @Test
    public void leavingTheScreenStopsPlaybackButARotationKeepsIt() {
        open();
        click(R.id.play);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // A rotation recreates the screen, but playback goes on.
        recreate();
        assertTrue(svc.isPlaying());
        // Leaving the screen through the home key stops playback.
        controller.userLeaving(); // home key
        deliver();
        assertTrue(svc.isStopped());
        click(R.id.play);
        // Pausing the screen also stops it.
        controller.pause();
        deliver();
        assertTrue(svc.isStopped());
        click(R.id.play); // while paused, then finishing
        // Playback started while paused still stops once the screen is stopped and destroyed.
        controller.stop().destroy();
        deliver();
        assertTrue(svc.isStopped());
    }
}
