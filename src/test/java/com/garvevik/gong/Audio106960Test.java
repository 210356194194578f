package com.garvevik.gong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio106960Test {
    private static final String RINGTONE = "com.garvevik.gong.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<>();
    private SoundboardService svc;
    private ActivityController<Audio106960> controller;
    private Audio106960 activity;

    @Before
    public void setUp() throws IOException {
        // Assets are played from a descriptor into the resource apk: name them by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.addMediaInfo(asset("bell.wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(asset("gong.wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        open();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    // Starts the screen as Android would, with fresh services handing bindService their binders.
    private void open() {
        svc = Robolectric.buildService(SoundboardService.class).create().get();
        Intent bind = new Intent("com.garvevik.gong.soundboard.action.START", null, app, SoundboardService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), svc.onBind(bind));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
        controller = Robolectric.buildActivity(Audio106960.class).setup();
        activity = controller.get();
        deliver();
    }

    private void recreate() {
        controller.recreate();
        activity = controller.get();
        deliver();
    }

    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd(name);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        return source;
    }

    // Runs posted work and frames, handing each started intent to its service as Android would.
    private void deliver() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
                svc.onStartCommand(intent, 0, 1);
            } else if (intent != null) {
                otherServices.add(intent);
            }
        } while (intent != null);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The action bar's own menu, prepared afresh as the framework does after invalidation.
    private Menu optionsMenu() {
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
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private Intent ringtoneRequest() {
        for (Intent intent : otherServices) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                otherServices.remove(intent);
                return intent;
            }
        }
        return null;
    }

    @Test
    public void opensWithTitleAndOneRowPerSampleTrack() {
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(app.getString(R.string.Audio106960_activity_title), bar.getTitle());
        // the only screen of the app: nothing to go up to
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        String[] titles = app.getResources().getStringArray(R.array.Audio106960_track_titles);
        assertEquals(Arrays.asList("Bell", "Gong"), Arrays.asList(titles));
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.item_title)).getText().toString());
        }
    }

    @Test
    public void tappingARowPlaysItAndTheStatusLineFollowsErrors() throws IOException {
        row(1).performClick();
        deliver();
        assertTrue(svc.isPlaying());
        assertEquals("Gong", svc.getCurrentItem().title);
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        ShadowMediaPlayer.addException(asset("bell.wav"), new IOException("unreadable"));
        row(0).performClick();
        deliver();
        assertTrue(svc.isStopped());
        assertEquals(app.getString(R.string.audio_error_playing, "Bell"), text(R.id.track_title));
    }

    @Test
    public void controlsDriveTheServiceHoldingThisPlaylistElseMoveTheSelection() {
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
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], svc.getRepeatMode());
        }
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.performIdentifierAction(R.id.repeat_mode_all, 0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // A new screen with a new service builds its playlist in the saved mode.
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        optionsMenu().performIdentifierAction(R.id.repeat_mode_single, 0);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.garvevik.gong.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuStopsPlaybackAndHasNoCurrentTrackToGoTo() {
        row(0).performClick();
        deliver();
        assertTrue(svc.isPlaying());
        Menu menu = optionsMenu();
        assertTrue(menu.performIdentifierAction(R.id.stop, 0));
        deliver();
        assertTrue(svc.isStopped());
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSetsASoundThroughWriteSettingsAndStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        AlertDialog menu = longPress(0);
        assertEquals(Arrays.asList(app.getString(R.string.audio_context_menu_ringtone),
                app.getString(R.string.audio_context_menu_notification_sound),
                app.getString(R.string.audio_context_menu_alarm_sound)), titles(menu));
        choose(menu, 1);

        // Write-settings access first: confirmed, granted in the settings screen (request 50)
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // then the storage permission, granted: the notification sound (2) is set
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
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
        assertEquals(4, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Gong", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
    }

    @Test
    public void withoutTelephonyNoRingtoneAndRefusedWriteSettingsDropsTheRequest() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        AlertDialog menu = longPress(0);
        assertEquals(Arrays.asList(app.getString(R.string.audio_context_menu_notification_sound),
                app.getString(R.string.audio_context_menu_alarm_sound)), titles(menu));
        choose(menu, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // a later grant finds nothing pending
        writeSettings(AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void recreateKeepsTheStatusLineAndReshowsTheTrackInfoDialog() throws Exception {
        ShadowMediaPlayer.addException(asset("gong.wav"), new IOException("unreadable"));
        row(1).performClick();
        deliver();
        String status = app.getString(R.string.audio_error_playing, "Gong");
        assertEquals(status, text(R.id.track_title));

        // Track info (context group 6) for the bell: the wait dialog, then the info dialog.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onContextItemSelected(menu.add(6, 0, 0, "Info"));
        Dialog info = null;
        for (int i = 0; i < 100 && info == null; i++) {
            deliver();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof android.support.v7.app.AlertDialog && latest.isShowing()) {
                info = latest;
            }
            Thread.sleep(20);
        }
        assertNotNull(info);

        recreate();
        assertEquals(status, text(R.id.track_title));
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(info, again);
        assertTrue(again.isShowing());
        assertEquals("Bell", ((TextView) again.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short high bell", ((TextView) again.findViewById(R.id.description_text)).getText().toString());
    }
}
