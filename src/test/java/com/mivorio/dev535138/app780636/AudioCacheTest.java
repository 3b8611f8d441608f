package com.mivorio.dev535138.app780636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The download cache as the app runs it: the test plays the system's part, delivering each intent
 * the code starts to its service, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every action and extra name the test sends or listens for.
	 */
	static final String P = "com.mivorio.dev535138.app780636.";
	/**
	 * The 3000-byte body served for paths ending in a.mp3; setUp fills it with the low byte of
	 * each index, and tests compare downloaded file lengths against it.
	 */
	static final byte[] AUDIO = new byte[3000];

	HttpServer server;
	String base;
	/**
	 * Requests per path, counted on server threads; used to prove a cached URL is not fetched a
	 * second time.
	 */
	final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
	/**
	 * slowStarted opens once /slow.mp3 has sent its first 1000 bytes; slowRelease holds back the
	 * rest until a test or tearDown counts it down.
	 */
	final CountDownLatch slowStarted = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
	Application app;
	/**
	 * The one cache service instance; cache intents are delivered to it directly so its state
	 * carries over between starts.
	 */
	AudioCacheService service;
	/** local broadcasts seen: action without prefix, and the extras */
	final List<Intent> seen = new CopyOnWriteArrayList<>();
	/**
	 * The notification as it stood at the latest PROGRESS broadcast.
	 */
	Notification progressNotification;

	@Before
	public void setUp() throws Exception {
		for(int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
		// Port 0 lets the system choose a free port; base records the chosen one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
			try(OutputStream out = exchange.getResponseBody()) {
				// Matching by suffix also serves /b/a.mp3, giving two URLs with the same file
				// name.
				if(path.endsWith("a.mp3")) {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					exchange.sendResponseHeaders(200, AUDIO.length);
					out.write(AUDIO);
				} else if(path.equals("/page.mp3")) {
					// An HTML content type with a six-byte body, which the cache rejects.
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					exchange.sendResponseHeaders(200, 6);
					out.write("<html>".getBytes());
				} else if(path.equals("/slow.mp3")) {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					// Announces 3,000,000 bytes but stops after 1000 until released, so the
					// download is still running while the test cancels it.
					exchange.sendResponseHeaders(200, 3_000_000);
					out.write(new byte[1000]);
					out.flush();
					slowStarted.countDown();
					// Waits at most 10 seconds, so a response that is never released still ends.
					slowRelease.await(10, TimeUnit.SECONDS);
					out.write(new byte[2_999_000]);
				} else {
					// Length -1 sends the 404 with no body.
					exchange.sendResponseHeaders(404, -1);
				}
			} catch(Exception e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// a new process: no shared broadcast manager, no registered cache maps
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		app = RuntimeEnvironment.getApplication();
		// The service is created before the receiver is registered.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		// Every cache broadcast is listened for, plus the downloader's PROGRESS and CANCELLED.
		for(String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
			filter.addAction(P + "AudioCache.broadcast." + a);
		}
		// A filter must contain every category an intent carries, so this lets broadcasts sent
		// with the DEFAULT category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// registered after the service, so it sees the notification the service just updated
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// PROGRESS broadcasts are not kept in seen; only the notification they report on
				// is kept.
				if(intent.getAction().endsWith("PROGRESS")) {
					progressNotification = shadowOf(notificationManager()).getNotification(R.id.audio_download_notification);
				} else {
					seen.add(intent);
				}
			}
		}, filter);
		// what the screens do when they bind
		service.switchFile("audio_cache.dat");
		// switchFile may start services; they are drained here, and seen is cleared so each test
		// sees only its own broadcasts.
		runServices();
		seen.clear();
	}

	@After
	public void tearDown() {
		// Frees a slow response still waiting, so its server thread can end before the server
		// stops.
		slowRelease.countDown();
		server.stop(0);
	}

	NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Delivers every service start the code made, in order, until none is left. */
	void runServices() {
		// Each round idles the main looper first, so work posted there that starts further
		// services is drained too; the loop ends when no start is left.
		for(Intent i = nextService(); i != null; i = nextService()) run(i);
	}

	Intent nextService() {
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the oldest pending service start, or null when there is none.
		return shadowOf(app).getNextStartedService();
	}

	@SuppressWarnings("unchecked")
	void run(Intent intent) {
		String name = intent.getComponent().getClassName();
		// Cache intents go to the shared instance; any other service is loaded by class name and
		// run as a fresh IntentService for this one intent, as the system would.
		if(name.equals(AudioCacheService.class.getName())) {
			service.onStartCommand(intent, 0, 1);
		} else {
			Class<? extends IntentService> c = (Class<? extends IntentService>) ReflectionHelpers.loadClass(getClass().getClassLoader(), name);
			Robolectric.buildIntentService(c, intent).create().handleIntent().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads finish their part). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so
		// results posted from worker threads arrive before the check.
		for(int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	Intent cacheIntent(String action, String path) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		// The extra holds the full address, e.g. base + "/a.mp3".
		if(path != null) intent.putExtra(P + "extra.FROM_URI", base + path);
		return intent;
	}

	/** A DOWNLOAD as the screens send it when the service is not bound. */
	void download(String path) {
		app.startService(cacheIntent("DOWNLOAD", path));
		runServices();
	}

	Intent seen(String action) {
		// The first stored broadcast with that cache action, or null.
		for(Intent i : seen) if(i.getAction().equals(P + "AudioCache.broadcast." + action)) return i;
		return null;
	}

	boolean autoplaySent() {
		// Autoplay is a normal broadcast fired from the PendingIntent, not a local one, so it is
		// looked for among the application's sent broadcasts.
		for(Intent i : shadowOf(app).getBroadcastIntents()) if("test.AUTOPLAY".equals(i.getAction())) return true;
		return false;
	}

	PendingIntent autoplayIntent() {
		// The same request code and intent give an equal PendingIntent on every call.
		return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
	}

	@Test
	public void downloadFetchesIntoCacheWithProgressNotificationAndAutoplay() {
		// A download with autoplay should end DOWNLOADED with the whole file, report its path,
		// leave the progress at 3000 of 3000 with the file name as text, stop the foreground state
		// and send autoplay.
		String url = base + "/a.mp3";
		Intent intent = cacheIntent("DOWNLOAD", "/a.mp3");
		intent.putExtra(P + "extra.AUTOPLAY", true);
		intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent());
		app.startService(intent);
		runServices();

		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
		assertTrue(service.isCached(url));
		File file = new File(service.getFilePath(url));
		assertEquals(AUDIO.length, file.length());
		assertEquals(file.getAbsolutePath(), seen("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("a.mp3", progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(autoplaySent());
	}

	@Test
	public void htmlResponseEndsInErrorAndCachedUrlIsNotFetchedAgain() {
		// The HTML answer ends in ERROR with the content-type message, and nothing is cached.
		download("/page.mp3");
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(base + "/page.mp3").status);
		assertEquals("Unacceptable content-type.", seen("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertFalse(service.isCached(base + "/page.mp3"));

		// The second download of a cached URL makes no request: the server counts one hit and
		// ALREADY_IN_CACHE is sent.
		download("/a.mp3");
		download("/a.mp3");
		assertEquals(1, hits.get("/a.mp3").get());
		assertEquals(base + "/a.mp3", seen("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(base + "/a.mp3").status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsRunningDownloadAndLeavesNoFile() throws Exception {
		String url = base + "/slow.mp3";
		app.startService(cacheIntent("DOWNLOAD", "/slow.mp3"));
		// Delivers the DOWNLOAD to the cache service, which starts the downloader; that start is
		// taken as fetch.
		run(nextService());
		Intent fetch = nextService();
		// the downloader runs on its own worker thread, as IntentService does
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, fetch).create().startCommand(0, 1);
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		await(() -> service.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);

		// a cancel older than the running download is stale
		Intent stale = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		stale.putExtra(P + "extra.FROM_URI", url);
		// A timestamp one below the running download's must not stop the downloader.
		stale.putExtra(P + "extra.TIMESTAMP", fetch.getLongExtra(P + "extra.TIMESTAMP", 0) - 1);
		downloader.get().onStartCommand(stale, 0, 2);
		assertFalse(shadowOf(downloader.get()).isStoppedBySelf());

		// cancelDownload starts a CANCEL for the downloader, which the test hands to the running
		// instance.
		service.cancelDownload(url);
		Intent cancel = nextService();
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		downloader.get().onStartCommand(cancel, 0, 3);
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idle();
		// The looper must run before the cache sees the cancellation and records CANCELLED.
		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
		assertTrue(shadowOf(service).isForegroundStopped());

		// Destroying the service and then releasing the body lets the worker thread continue until
		// it notices the cancel.
		downloader.destroy();
		slowRelease.countDown();
		// the worker stops at its next progress report and drops the part it wrote
		await(() -> seen.stream().filter(i -> i.getAction().equals(P + "FileDownloader.broadcast.CANCELLED")).count() == 2);
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(service.isCached(url));
	}

	// The downloader on its own; a folder as the target takes the name from the address,
	// and a cancel with no extras stops whatever runs
	@Test
	public void downloadIntoAFolderIsNamedAfterTheAddressAndABareCancelStops() {
		// Without a timestamp, and with a folder as the target path, the downloader names the file
		// after the address's last segment.
		run(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "/a.mp3")
				.putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath()));
		assertEquals(AUDIO.length, new File(app.getCacheDir(), "a.mp3").length());

		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		// A CANCEL without extras stops the downloader even though nothing is running.
		downloader.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 1);
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		download("/a.mp3");
		String url = base + "/a.mp3";
		File file = new File(service.getFilePath(url));
		assertTrue(file.exists());

		app.startService(cacheIntent("DELETE", "/a.mp3"));
		runServices();
		// Deletion reports asynchronously, so the test waits for DELETED and then checks the
		// reported path and the file.
		await(() -> seen("DELETED") != null);
		assertEquals(file.getAbsolutePath(), seen("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
	}

	/** A later process: the service is created anew and registered maps are gone. */
	void restart() {
		// Drains any services started by onDestroy, clears the static cacheMaps as a new process
		// would, and builds a fresh service.
		service.onDestroy();
		runServices();
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		seen.clear();
	}

	@Test
	public void saveLoadSwitchAndMergeFiles() throws Exception {
		// an older version kept its own file per screen
		service.switchFile("Radio226948_cache.dat");
		runServices();
		download("/a.mp3");
		String url = base + "/a.mp3";
		// saved when the last download ended; SAVE_CACHE writes it again
		File old = app.getFileStreamPath("Radio226948_cache.dat");
		assertTrue(old.delete());
		seen.clear();
		app.startService(cacheIntent("SAVE_CACHE", null));
		runServices();
		assertEquals("Radio226948_cache.dat", seen("SAVED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(old.exists());

		restart();
		service.switchFile("audio_cache.dat");
		// Merging the old file into audio_cache.dat brings over the cached URL; the old file is
		// removed afterwards, and a second merge starts no service.
		service.mergeFile("Radio226948_cache.dat");
		runServices();
		assertTrue(service.isCached(url));
		await(() -> !old.exists());
		service.mergeFile("Radio226948_cache.dat");
		assertNull(nextService());

		app.startService(cacheIntent("SAVE_CACHE", null));
		runServices();
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
		// Marks the URL as not downloaded in memory; LOAD_CACHE must restore it from
		// audio_cache.dat.
		service.setDownloaded(url, false);
		app.startService(cacheIntent("LOAD_CACHE", null));
		runServices();
		assertEquals("audio_cache.dat", seen("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isCached(url));
		assertTrue(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void downloadForAnotherFileIsRecordedThereBeforeAutoplay() throws Exception {
		String url = base + "/a.mp3";
		// The DOWNLOAD is sent while first.dat is active, and the screens switch to second.dat
		// before the fetch runs.
		service.switchFile("first.dat");
		runServices();
		Intent intent = cacheIntent("DOWNLOAD", "/a.mp3");
		intent.putExtra(P + "extra.AUTOPLAY", true);
		intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent());
		app.startService(intent);
		run(nextService());
		Intent fetch = nextService();
		// the other screen takes over before the download finishes
		service.switchFile("second.dat");
		run(fetch);

		Intent next = nextService();
		// Every other pending start runs first; autoplay must not have fired before
		// AudioCacheUpdater runs.
		while(!next.getComponent().getClassName().equals(AudioCacheUpdater.class.getName())) {
			run(next);
			next = nextService();
		}
		assertFalse(autoplaySent());
		run(next);
		assertTrue(autoplaySent());
		// The result is recorded only in first.dat: the active second map does not hold the URL,
		// while the map read from first.dat shows it cached, DOWNLOADED and on disk.
		assertFalse(service.isCached(url));
		AudioCacheMap first = AudioCacheMap.read(app.getFileStreamPath("first.dat"));
		assertTrue(first.isInCache(url));
		assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
		assertTrue(new File(first.getFilePath(url)).exists());
		assertEquals(url, seen("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
	}

	// rules: a failed fetch is an error; equal file names from different URLs stay apart
	@Test
	public void missingFileIsErrorAndEqualNamesGetTheirOwnFiles() {
		// A 404 ends in ERROR with no file left behind and the foreground state stopped.
		download("/missing.mp3");
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(base + "/missing.mp3").status);
		assertFalse(new File(service.getFilePath(base + "/missing.mp3")).exists());
		assertTrue(shadowOf(service).isForegroundStopped());

		// the other screen's cache file shares the directory
		download("/a.mp3");
		// a.mp3 is cached under audio_cache.dat; after switching to other.dat, /b/a.mp3 has the
		// same name but must get a different path, with both files present.
		service.switchFile("other.dat");
		runServices();
		download("/b/a.mp3");
		String first = AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(base + "/a.mp3");
		String second = service.getFilePath(base + "/b/a.mp3");
		assertNotEquals(first, second);
		assertTrue(new File(first).exists() && new File(second).exists());
	}

	// rule: a merged duplicate of a cached URL loses its file, which is reported as deleted
	@Test
	public void mergeDeletesTheDuplicateFile() throws Exception {
		download("/a.mp3");
		String url = base + "/a.mp3";
		// A second map holding the same URL as cached under copy.mp3, with an empty file at that
		// path.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setLocalFileName(url, "copy.mp3");
		other.setInCache(url, true);
		File copy = new File(other.getFilePath(url));
		new FileOutputStream(copy).close();
		// Merging it into the registered map deletes the duplicate's file and reports DELETED,
		// while the original cached file stays.
		AudioCacheService.getCacheMap("audio_cache.dat").merge(other);
		await(() -> seen("DELETED") != null);
		assertFalse(copy.exists());
		assertTrue(new File(service.getFilePath(url)).exists());
	}
}
