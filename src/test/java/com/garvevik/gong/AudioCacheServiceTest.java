/*
 * Runs the audio cache service under Robolectric against a loopback HTTP server, and checks the
 * files, cache maps and local broadcasts that result. The worker intents the service starts are
 * run synchronously on the test thread through drain, so each test sees them complete in a fixed
 * order. setUp clears the cache maps held for the four cache file names the tests use, starts the
 * server and registers one receiver that appends the cache and download broadcasts to got. actions
 * and states filter that record, and waitUntil polls for work that finishes off the test thread.
 * The last test checks AudioCacheMap directly, with its least-recently-used eviction and its
 * merging.
 */
package com.garvevik.gong;

import static org.junit.Assert.*;
import static com.garvevik.gong.CacheItem.CacheItemState.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "audio_cache.dat";
    private static final String SCREENS = "Audio106960_cache.dat";
    /**
     * Prefix of every extra key the tests read or write.
     */
    private static final String X = "com.garvevik.gong.extra.";
    /**
     * Filled with 7 in setUp; downloads are compared with it byte for byte, and its length of
     * 20000 is checked against the progress extras.
     */
    private static final byte[] BODY = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Accept header of the most recent request, overwritten by each request.
     */
    private String accept;
    private final List<Intent> got = new ArrayList<>();
    /**
     * Each service built here is destroyed in tearDown; a test that destroys one earlier removes
     * it from this list first.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(BODY, (byte) 7);
        // Port 0 takes a free port on the loopback address; base is built from whichever port was
        // assigned.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Paths starting with /page answer as HTML, which lets a test make a download fail on
            // its content type; any other path answers as audio with BODY.
            boolean html = exchange.getRequestURI().getPath().startsWith("/page");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = html ? "<html></html>".getBytes() : BODY;
            // The length is sent up front, so the downloader knows the total, and the last
            // PROGRESS broadcast can report 20000 of 20000.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Clears the map registered under each name, so no map left in memory by an earlier test
        // in the same process carries over.
        for (String name : new String[] {CACHE, "other.dat", SCREENS, "bad.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "STATUS_CHANGE",
                "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.garvevik.gong.AudioCache.broadcast." + a);
        }
        filter.addAction("com.garvevik.gong.FileDownloader.broadcast.PROGRESS");
        // An intent's categories must all be listed in the filter, so DEFAULT is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    // LocalBroadcastManager is one per process: leave no receiver to the next test
    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
    }

    /**
     * Creates a service, opens its cache file and drains, so the load has finished before the test
     * starts its own requests.
     */
    private AudioCacheService service(String cacheFile) {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService service = services.get(services.size() - 1).get();
        service.openCacheFor(cacheFile, false);
        drain();
        return service;
    }

    // delivers each intent the app started to the worker it names, as Android would
    private void drain() {
        // At most 30 rounds, ending early when no intent is queued. The looper idles first so
        // callbacks posted by the previous worker run and can start the next one.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // Dispatches on the short class name; any other component goes to AudioCacheUpdater.
            switch (next.getComponent().getShortClassName()) {
                case ".FileDownloader":
                    // onHandleIntent is called directly, so the work is finished before the loop
                    // continues.
                    Robolectric.buildService(FileDownloader.class, next).create().get().onHandleIntent(next);
                    break;
                case ".AudioCacheLoader":
                    Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
                    break;
                case ".AudioCacheSaver":
                    Robolectric.buildService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
                    break;
                default:
                    Robolectric.buildService(AudioCacheUpdater.class, next).create().get().onHandleIntent(next);
            }
        }
    }

    /**
     * Up to 100 polls 30 ms apart, about three seconds; it returns quietly on timeout, so callers
     * assert the condition again.
     */
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    private Intent download(String uri, boolean autoplay, PendingIntent autoplayIntent) {
        return action("DOWNLOAD", X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", autoplay)
                .putExtra(X + "AUTOPLAY_INTENT", autoplayIntent);
    }

    private Intent action(String action, String key, String value) {
        return new Intent("com.garvevik.gong.AudioCache.action." + action).putExtra(key, value);
    }

    private List<Intent> actions(String suffix) {
        // The leading dot keeps a suffix such as LOADED from matching DOWNLOADED.
        return got.stream().filter(i -> i.getAction().endsWith("." + suffix)).collect(Collectors.toList());
    }

    // the distinct states broadcast for uri, in order
    private List<String> states(String uri) {
        // distinct keeps each state at its first appearance, so repeated DOWNLOADING broadcasts
        // count once.
        return actions("STATUS_CHANGE").stream().filter(i -> uri.equals(i.getStringExtra(X + "FILE")))
                .map(i -> i.getStringExtra(X + "STATUS")).distinct().collect(Collectors.toList());
    }

    private AudioCacheMap readMap(String file) throws Exception {
        // A fresh map of capacity 10 with no callback shows what was written to the file, apart
        // from the service's map in memory.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.read(app.getFileStreamPath(file));
        return map;
    }

    @Test
    public void downloadCachesFileAutoplaysAndSavesThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService service = service(CACHE);
        String uri = base + "/sounds/bell.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(uri, true, play), 0, 1);
        drain();

        File file = new File(service.getFilePath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(service.getCacheDirectory(), file.getParent());
        // The downloader asks for any audio type.
        assertEquals("audio/*", accept);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        assertTrue(service.getCacheItem(uri).cached);
        assertEquals(file.getPath(), actions("DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
        Intent progress = actions("PROGRESS").get(actions("PROGRESS").size() - 1);
        assertEquals(BODY.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(BODY.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The file stores the bare file name, while getFilePath gives the full path inside the
        // cache directory.
        assertEquals(file.getName(), readMap(CACHE).getItem(uri).localFile);
        assertTrue(readMap(CACHE).getItem(uri).cached);

        // A second request for the same uri is answered from the cache: one ALREADY_IN_CACHE, and
        // DOWNLOADED stays at one.
        service.onStartCommand(download(uri, false, null), 0, 2);
        drain();
        assertEquals(1, actions("ALREADY_IN_CACHE").size());
        assertEquals(file.getPath(), actions("ALREADY_IN_CACHE").get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(1, actions("DOWNLOADED").size());

        // after that answer, the next download still saves the map and leaves the foreground
        String second = base + "/sounds/gong.mp3";
        service.onStartCommand(download(second, false, null), 0, 3);
        drain();
        assertTrue(readMap(CACHE).getItem(second).cached);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadIsRefusedOffline_htmlEndsInError_cancelStopsIt() {
        AudioCacheService service = service(CACHE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        String uri = base + "/a.mp3";
        // Refused at once: no worker is started and nothing is cached.
        assertFalse(service.startDownload(uri, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isInCache(uri));

        shadowOf(cm).setActiveNetworkInfo(online);
        String page = base + "/page.mp3";
        service.onStartCommand(download(page, false, null), 0, 1);
        drain();
        // The HTML content type ends the download as ERROR, with no file left behind and the type
        // named in the message.
        assertEquals(ERROR, service.getCacheItem(page).state);
        assertFalse(new File(service.getFilePath(page)).exists());
        assertTrue(actions("ERROR").get(actions("ERROR").size() - 1)
                .getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));

        // a cancel reaches a queued download requested before it, not a later one
        service.onStartCommand(download(uri, false, null), 0, 2);
        // The downloader intent is taken without draining, so the cancel can reach the downloader
        // before the request.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Intent cancel = new Intent("com.garvevik.gong.FileDownloader.action.CANCEL")
                .putExtra(X + "FROM_URI", uri)
                .putExtra(X + "TIMESTAMP", request.getLongExtra(X + "TIMESTAMP", 0));
        // The cancel carries the same uri and timestamp as the queued request.
        downloader.onStartCommand(cancel, 0, 1);
        // Handled after the cancel, this request ends CANCELLED without a file.
        downloader.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        // One millisecond later makes the request newer than the cancel, so the same downloader
        // now completes it and the item is cached.
        request.putExtra(X + "TIMESTAMP", request.getLongExtra(X + "TIMESTAMP", 0) + 1);
        downloader.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getCacheItem(uri).cached);
    }

    @Test
    public void deleteRemovesFileAndUnmarksItem() throws Exception {
        AudioCacheService service = service(CACHE);
        String uri = base + "/b.mp3";
        service.onStartCommand(download(uri, false, null), 0, 1);
        drain();
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        service.onStartCommand(action("DELETE", X + "FROM_URI", uri), 0, 2);
        // Polls rather than drains; waitUntil also idles the looper so the DELETED broadcast can
        // arrive.
        waitUntil(() -> !file.exists() && !actions("DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(uri).cached);
        // After a delete the item is READY again and no longer cached.
        assertEquals(READY, service.getCacheItem(uri).state);
        assertEquals(file.getPath(), actions("DELETED").get(0).getStringExtra(X + "TO_PATH"));

        // a delete that ends after the service is gone still unmarks the item in its map
        service.onStartCommand(download(uri, false, null), 0, 3);
        drain();
        File again = new File(service.getFilePath(uri));
        service.onStartCommand(action("DELETE", X + "FROM_URI", uri), 0, 4);
        // Destroyed immediately after the delete is requested, and removed from services so
        // tearDown does not destroy it twice.
        services.remove(0).destroy();
        waitUntil(() -> !again.exists() && actions("DELETED").size() == 2);
        // Reads the map registered for CACHE, which outlives the destroyed service.
        assertFalse(AudioCacheService.getCacheMap(CACHE).getItem(uri).cached);
    }

    @Test
    public void saveAndLoadRoundTrip_mergeAndDeleteOnce_badFileIsError() throws Exception {
        AudioCacheService service = service(CACHE);
        // Seeds u1 in memory as a downloaded 1234-byte item stored as f1.mp3.
        service.setItemSizeAndState("u1", 1234, DOWNLOADED);
        service.setItemCached("u1", true);
        service.cacheMap.setFileName("u1", "f1.mp3");
        service.onStartCommand(action("SAVE_CACHE", X + "FILENAME", CACHE), 0, 1);
        drain();
        assertEquals(1, actions("SAVED").size());

        // a change made while a save runs is left for the next save of changes
        service.onStartCommand(action("SAVE_CACHE", X + "FILENAME", CACHE), 0, 3);
        // Runs a second of virtual time on the main looper before the saver intent is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent save = shadowOf(app).getNextStartedService();
        // The saver is run by hand, so the change below lands after it has written the file but
        // before its result is handled at the next idle.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        service.setItemState("u3", STOPPED);
        shadowOf(Looper.getMainLooper()).idle();
        // Even with ONLY_IF_CHANGED, this save writes, because the u3 change is still counted as
        // unsaved.
        service.onStartCommand(action("SAVE_CACHE", X + "FILENAME", CACHE).putExtra(X + "ONLY_IF_CHANGED", true), 0, 4);
        drain();
        assertEquals(STOPPED, readMap(CACHE).getItem("u3").state);

        // the loaded entry, which has a file, wins over the in-memory one without
        service.cacheMap.setFileName("u1", null);
        service.setItemState("u1", ERROR);
        service.onStartCommand(action("LOAD_CACHE", X + "FILENAME", CACHE), 0, 2);
        drain();
        assertEquals(1, actions("LOADED").size());
        CacheItem item = service.getCacheItem("u1");
        assertTrue(item.cached);
        assertEquals(1234, item.size);
        assertEquals("f1.mp3", item.localFile);
        assertEquals(DOWNLOADED, item.state);

        // the screen's merge of its old cache file into the current one
        AudioCacheMap screens = new AudioCacheMap(10, null);
        screens.setState("u2", DOWNLOADED);
        screens.write(app.getFileStreamPath(SCREENS));
        // a load of another cache file ends, so a later load of it runs again
        for (int i = 0; i < 2; i++) {
            service.onStartCommand(action("LOAD_CACHE", X + "FILENAME", SCREENS), 0, 5 + i);
            // Each load starts a loader, so the second load of SCREENS is not skipped.
            assertNotNull(shadowOf(app).peekNextStartedService());
            drain();
        }
        // The loader is started directly with MERGE_AND_DELETE: SCREENS is merged into the current
        // map and then deleted.
        service.startService(new Intent(service, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", SCREENS)
                .putExtra(X + "MERGE_AND_DELETE", true));
        drain();
        File old = app.getFileStreamPath(SCREENS);
        waitUntil(() -> !old.exists());
        assertFalse(old.exists());
        // With the file gone, the name is reported as not found.
        assertTrue(AudioCacheService.wasNotFound(service, SCREENS));
        assertTrue(service.getCacheItem("u1").cached);
        assertEquals(DOWNLOADED, service.getCacheItem("u2").state);

        // Bytes that are no cache map make the load fail with exactly one more ERROR broadcast.
        try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        int errors = actions("ERROR").size();
        service.openCacheFor("bad.dat", false);
        drain();
        assertEquals(errors + 1, actions("ERROR").size());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        AudioCacheService service = service(CACHE);
        service.setItemState("earlier", STOPPED);
        // Saved first, so the updater has an existing entry it must keep.
        service.onStartCommand(action("SAVE_CACHE", X + "FILENAME", CACHE), 0, 1);
        drain();
        String uri = base + "/c.mp3";
        service.onStartCommand(download(uri, false, null), 0, 2);
        // Peeked, not taken, so drain still runs this downloader.
        String path = shadowOf(app).peekNextStartedService().getStringExtra(X + "TO_PATH");
        String page = base + "/page.mp3";
        service.onStartCommand(download(page, false, null), 0, 3);
        // The service moves to other.dat and the CACHE map is dropped before any worker runs, so
        // the finished download is written to the CACHE file by AudioCacheUpdater through drain's
        // default branch.
        service.openCacheFor("other.dat", false);
        AudioCacheService.putCacheMap(CACHE, null);
        drain();

        // The service now serves other.dat, where the uri is unknown.
        assertFalse(service.isInCache(uri));
        AudioCacheMap map = readMap(CACHE);
        assertTrue(map.getItem(uri).cached);
        assertEquals(DOWNLOADED, map.getItem(uri).state);
        assertEquals(new File(path).getName(), map.getItem(uri).localFile);
        assertEquals(STOPPED, map.getItem("earlier").state);
        assertEquals(path, actions("DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
        // The failed page is no longer pending once its error is handled.
        assertFalse(service.isPending(page));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapKeepsItsSizeByDroppingLeastRecentlyUsedAndMergesFilesFirst() throws Exception {
        ConnectivityChecker.init(app);
        List<String> deleted = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        // Capacity 2; the deletion callback records each evicted item with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (item, path, ok) -> deleted.add(item + ":" + ok));
        map.callback = (name, state) -> changes.add(name + ":" + state);
        new File(map.getDirectory()).mkdirs();
        // The generated name ends in .mp3 despite the query, and a second call for the same URL
        // gives a different name.
        String name = map.generateFileName("http://x/a.mp3?q=1");
        assertTrue(name.endsWith(".mp3"));
        assertNotEquals(name, map.generateFileName("http://x/a.mp3?q=1"));
        map.setFileName("a", name);
        // A real file, so the eviction below has something to delete.
        assertTrue(new File(map.getFilePath("a")).createNewFile());
        map.setState("b", QUEUED);
        // Setting the same state again reports no change.
        map.setState("b", QUEUED);
        map.setCached("a", true);
        // setFileName reported nothing; setCached reported a with its state, still NONE.
        assertEquals(Arrays.asList("b:QUEUED", "a:NONE"), changes);
        // Reading a makes b the least recently used.
        map.getItem("a");
        // c evicts b; b had no file, so the deletion callback does not run.
        map.setState("c", QUEUED);
        assertFalse(map.contains("b"));
        assertTrue(deleted.isEmpty());
        // d evicts a, deleting its file and reporting a:true.
        map.setState("d", QUEUED);
        assertFalse(map.contains("a"));
        assertFalse(new File(map.getDirectory(), name).exists());
        assertEquals(Arrays.asList("a:true"), deleted);
        // An unknown key gives an item in state NONE without being added.
        assertEquals(NONE, map.getItem("x").state);
        assertFalse(map.contains("x"));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("c", ERROR);
        other.setState("d", PLAYING);
        map.setFileName("d", "d.mp3");
        // c takes ERROR from other, while d, which has a file here, keeps QUEUED.
        map.mergeFrom(other);
        assertEquals(ERROR, map.getState("c"));
        assertEquals(QUEUED, map.getState("d"));
        // A later change in other does not reach the merged map.
        other.setState("c", STOPPED);
        assertEquals(ERROR, map.getState("c"));
    }
}
