/*
 * Runs the library end to end under Robolectric against a local HttpServer that serves whatever
 * the tests put in files: /app.apk holds the package bytes and serve writes a matching
 * /update.json. setUp initialises the manager with that server and turns asset reading and resume
 * off. Tests drive XDJAUpdate directly through Recorder, or through the alarm, notification and
 * dialog, and use waitFor because results arrive on the main looper. The gate latch can hold a
 * download half-way, and ranges keeps each Range header received.
 */
package com.ralvalor.updatelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.ralvalor.update.UpdateManager;
import com.ralvalor.updatelibrary.activtiy.UpgradeShowActivity;
import com.ralvalor.updatelibrary.data.ServerPathBean;
import com.ralvalor.updatelibrary.data.ServerPathInterface;
import com.ralvalor.updatelibrary.data.UpdateInfo;
import com.ralvalor.updatelibrary.receive.UpdateclockReceive;
import com.ralvalor.updatelibrary.utils.UpdateSharePreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The library through XDJAUpdate, the executor and the SDK stand-in, against a server on 127.0.0.1
 * that serves /update.json and /app.apk (Range honoured).
 */
@RunWith(RobolectricTestRunner.class)
public class XDJAUpdateTest {
  /**
   * Twenty bytes, so a full download reports 20/20 and the handler sends it in two halves of ten.
   */
  static final byte[] APK = "apk-bytes-0123456789".getBytes();
  final Application context = RuntimeEnvironment.getApplication();
  final Map<String, byte[]> files = new HashMap<>();
  final List<String> ranges = new ArrayList<>();
  /**
   * A count of 0 makes await return at once, so responses flow unless a test installs a closed
   * latch.
   */
  CountDownLatch gate = new CountDownLatch(0);
  HttpServer server;
  int port;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, read back after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = files.get(exchange.getRequestURI().getPath());
      String range = exchange.getRequestHeaders().getFirst("Range");
      ranges.add(range);
      // Strips every non-digit, so "bytes=5-" gives 5; only an open-ended single range parses this
      // way.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
      // A missing path gets 404 with length -1, which sends no body; otherwise the length counts
      // from the range start, for bytes=5- that is 20 - 5 = 15.
      exchange.sendResponseHeaders(body == null ? 404 : range == null ? 200 : 206,
          body == null ? -1 : body.length - from);
      // For a missing path body is null, so body.length throws inside the try; the exception is
      // ignored and the closed stream ends the 404.
      try (OutputStream out = exchange.getResponseBody()) {
        // a closed gate holds back the second half
        int half = body.length / 2;
        // With 20 bytes and from 5 this writes bytes 5 to 9, then bytes 10 to 19 once the gate
        // opens.
        out.write(body, from, half - from);
        out.flush();
        gate.await();
        out.write(body, half, body.length - half);
      } catch (Exception ignored) {
      }
    });
    server.start();
    port = server.getAddress().getPort();
    files.put("/app.apk", APK);
    ServerPathBean serverPathBean = new ServerPathBean("127.0.0.1", port);
    // init gives the config the alarm path reads, and the setter gives XDJAUpdate the server for
    // direct calls.
    XDJAUpdateManager.init(context, new XDJAUpdateManager.UpdateConfig(serverPathBean));
    XDJAUpdate.getInstance().setServerPathBean(serverPathBean);
    // Defaults every test starts from: check the server, not the assets file, and download without
    // Range unless a test turns resume on.
    XDJAUpdate.getInstance().setIsReadAssets(false);
    XDJAUpdate.getInstance().setIsNeedBreakPointResume(false);
    // FileProvider caches its roots, which lie in another folder for each test
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  @After
  public void tearDown() {
    // Releases any handler thread still waiting on the gate before the server stops.
    gate.countDown();
    server.stop(0);
  }

  void serve(String version, int updateTag, String url) {
    // fSize is taken from the current /app.apk, so a test that changes the file must put it before
    // calling serve. serve("1.1", 0, "app.apk") gives version 1.1, comment new, updateTag 0 and
    // one file app of 20 bytes at app.apk, resolved against the server address.
    files.put("/update.json", ("{\"version\":\"" + version + "\",\"comment\":\"new\",\"updateTag\":"
        + updateTag + ",\"files\":[{\"fId\":\"app\",\"fSize\":" + files.get("/app.apk").length
        + ",\"url\":\"" + url + "\"}]}").getBytes());
  }

  File apkFile() {
    // Where the tests expect the download of file app to land.
    return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk");
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Up to 500 rounds of 10 ms, about 5 seconds; idling the main looper each round runs the
    // callbacks posted there.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Checked once more after the loop, so a timeout fails the test instead of returning quietly.
    assertTrue(condition.getAsBoolean());
  }

  /** Records what reaches XDJAUpdate.UpdateInterface, the check result first. */
  static class Recorder implements XDJAUpdate.UpdateInterface {
    final List<String> events = new ArrayList<>();

    public void onUpdateCheckResult(String result, UpdateInfo updateInfo) {
      events.add(result);
    }

    public void onUpdatedownloadStart() {
      events.add("start");
    }

    public void onUpdatedownloadProgress(long totalSize, long currentSize) {
      events.add(currentSize + "/" + totalSize);
    }

    public void onUpdatedownloadSuccess() {
      events.add("success");
    }

    public void onUpdatedownloadError() {
      events.add("error");
    }
  }

  String check() throws InterruptedException {
    Recorder recorder = new Recorder();
    XDJAUpdate.getInstance().onStartCheckUpdate(recorder);
    waitFor(() -> !recorder.events.isEmpty());
    return recorder.events.get(0);
  }

  List<String> download() throws InterruptedException {
    Recorder recorder = new Recorder();
    XDJAUpdate.getInstance().onDownLoadApkFile(recorder);
    // Success or error ends the wait, so the returned list ends with one of them.
    waitFor(() -> recorder.events.contains("success") || recorder.events.contains("error"));
    return recorder.events;
  }

  PendingIntent alarm() {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The PendingIntent that XDJAUpdateManager.init registered in setUp.
    return shadowOf(alarmManager).getNextScheduledAlarm().operation;
  }

  static void clearConfig() throws Exception {
    Field config = XDJAUpdateManager.class.getDeclaredField("mConfig");
    config.setAccessible(true);
    // Sets the static config back to null, as if init had never run.
    config.set(null, null);
  }

  // Initialise, check, download, resume, stop and the cached state.
  @Test
  public void initialiseKeepsServerHandsContextAndSetsAlarm() throws Exception {
    clearConfig();
    // Without a config the default server path is null.
    assertNull(ServerPathInterface.DEFAULT_SERVERPATH.getServerPath());
    XDJAUpdateManager.init(context,
        new XDJAUpdateManager.UpdateConfig(new ServerPathBean("127.0.0.1", port)));
    assertEquals(port, ServerPathInterface.DEFAULT_SERVERPATH.getServerPath().getServerPort());
    assertEquals(context, UpdateManager.getInstance().getContext());
    assertEquals(UpdateclockReceive.class.getName(),
        shadowOf(alarm()).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void serverCheckCachesNewVersionThenInstalledOne() throws Exception {
    // updateTag 1 is read as a forced update.
    serve("1.1", 1, "app.apk");
    // 1.1 differs from the installed version, so the result is "0" and the update is cached.
    assertEquals("0", check());
    UpdateInfo cached = UpdateSharePreferenceUtils.getUpdateMessage(context);
    assertEquals("1.1", cached.getVersion());
    assertEquals("new", cached.getInfo());
    assertTrue(cached.isForceUpdate());
    serve("1.0", 0, "app.apk");
    // The installed version gives "1" and clears the cached update state.
    assertEquals("1", check());
    assertFalse(UpdateSharePreferenceUtils.getIsUpdateState(context));
    XDJAUpdate.getInstance().setServerPathBean(null);
    // With no server and assets off the check gives "-1".
    assertEquals("-1", check());
  }

  @Test
  public void assetsCheckReadsAssetsFile() throws Exception {
    XDJAUpdate.getInstance().setServerPathBean(null);
    XDJAUpdate.getInstance().setIsReadAssets(true);
    assertEquals("0", check());
    assertEquals("2.0", UpdateSharePreferenceUtils.getUpdateMessage(context).getVersion());
  }

  @Test
  public void unreachableServerCachesNothing() throws Exception {
    server.stop(0);
    // A stopped server makes the check end with "2" and caches no update state.
    assertEquals("2", check());
    assertFalse(UpdateSharePreferenceUtils.getIsUpdateState(context));
  }

  @Test
  public void downloadReportsAndStartsInstall() throws Exception {
    serve("1.1", 0, "app.apk");
    check();
    // One progress event, 20/20, falls between start and success.
    assertEquals(Arrays.asList("start", "20/20", "success"), download());
    assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));
    // The install intent views the package through the FileProvider content URI and starts in a
    // new task, as no activity is running.
    Intent install = shadowOf(context).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals("content://com.ralvalor.updatelibrary.fileprovider/download/app.apk",
        install.getData().toString());
    assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void failedDownloadLeavesNoFile() throws Exception {
    serve("1.1", 0, "missing.apk");
    check();
    // The 404 for missing.apk ends in error right after start, with no progress.
    assertEquals(Arrays.asList("start", "error"), download());
    assertFalse(apkFile().exists());
  }

  @Test
  public void resumeContinuesUnfinishedFileOnlyWhenSet() throws Exception {
    serve("1.1", 0, "app.apk");
    apkFile().getParentFile().mkdirs();
    // Each round writes a 5-byte partial file: with resume the request carries bytes=5- and the 15
    // remaining bytes are appended; without it no Range is sent and the whole file is fetched
    // again. Both ways end equal to APK.
    for (boolean resume : new boolean[] {true, false}) {
      XDJAUpdate.getInstance().setIsNeedBreakPointResume(resume);
      Files.write(apkFile().toPath(), Arrays.copyOf(APK, 5));
      check();
      download();
      assertEquals(resume ? "bytes=5-" : null, ranges.get(ranges.size() - 1));
      assertArrayEquals(APK, Files.readAllBytes(apkFile().toPath()));
    }
  }

  @Test
  public void stopEndsDownloadAndDeletesFile() throws Exception {
    // 64 KiB, so the first half, 32 KiB, reaches the file while the closed gate holds back the
    // rest.
    files.put("/app.apk", new byte[64 * 1024]);
    serve("1.1", 0, "app.apk");
    check();
    gate = new CountDownLatch(1);
    Recorder recorder = new Recorder();
    XDJAUpdate.getInstance().onDownLoadApkFile(recorder);
    waitFor(() -> apkFile().length() > 0);
    assertTrue(XDJAUpdate.getInstance().isCheckingOrLoading());
    // Stop is asked while the handler waits; opening the gate afterwards lets the download read on
    // far enough to notice it.
    XDJAUpdate.getInstance().onStopLoad();
    gate.countDown();
    // The busy state clears at once, before the download thread has ended.
    assertFalse(XDJAUpdate.getInstance().isCheckingOrLoading());
    // The partial file is then deleted and success is never reported.
    waitFor(() -> !apkFile().exists());
    assertFalse(recorder.events.contains("success"));
  }

  @Test
  public void cachedStateFollowsUpdateAndInstall() {
    UpdateSharePreferenceUtils.onChangeUpdateState(context, new UpdateInfo(true, "9.9", "info", true));
    assertTrue(UpdateSharePreferenceUtils.getIsUpdateState(context));
    assertEquals("9.9", UpdateSharePreferenceUtils.getUpdateMessage(context).getVersion());
    // After install the state clears and the cached version becomes the installed one, 1.0, while
    // the info text is kept.
    UpdateSharePreferenceUtils.onChangeVersion(context);
    assertFalse(UpdateSharePreferenceUtils.getIsUpdateState(context));
    assertEquals("1.0", UpdateSharePreferenceUtils.getUpdateMessage(context).getVersion());
    assertEquals("info", UpdateSharePreferenceUtils.getUpdateMessage(context).getInfo());
  }

  // Alarm check, notification install, update dialog and toasts.
  List<Notification> notifications() {
    return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
  }

  /** Fires the alarm set at initialisation against a server with version 1.1. */
  Notification alarmCheck() throws Exception {
    serve("1.1", 0, "app.apk");
    // The alarm's plain intent carries no extra, so the receiver runs the alarm check through the
    // executor, which posts the notification for "0".
    alarm().send();
    waitFor(() -> notifications().size() == 1);
    return notifications().get(0);
  }

  void assertInstallStarts() throws Exception {
    waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
    assertEquals(Intent.ACTION_VIEW, shadowOf(context).getNextStartedActivity().getAction());
  }

  @Test
  public void alarmCheckPostsNotificationThatOpensDialog() throws Exception {
    Notification notification = alarmCheck();
    assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).contains("1.1"));
    notification.contentIntent.send();
    assertEquals(UpgradeShowActivity.class.getName(),
        shadowOf(context).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void alarmCheckBeforeInitialisePostsNothing() throws Exception {
    clearConfig();
    XDJAUpdate.getInstance().setServerPathBean(null);
    serve("1.1", 0, "app.apk");
    context.sendBroadcast(new Intent(context, UpdateclockReceive.class));
    // Waits until the check has ended, so an empty bar means nothing was posted rather than not
    // yet posted.
    waitFor(() -> !XDJAUpdate.getInstance().isCheckingOrLoading());
    assertTrue(notifications().isEmpty());
  }

  @Test
  public void installActionDownloadsAndInstalls() throws Exception {
    // The first action is the install button; its broadcast downloads and starts the install, and
    // success removes the notification.
    alarmCheck().actions[0].actionIntent.send();
    assertInstallStarts();
    assertTrue(notifications().isEmpty());
  }

  @Test
  public void dialogShowsCachedUpdateAndConfirmOrCancelFinishes() throws Exception {
    alarmCheck();
    // Starting the activity shows the update dialog, and the notification is expected to be gone
    // by then.
    UpgradeShowActivity cancelled = Robolectric.buildActivity(UpgradeShowActivity.class).setup().get();
    assertTrue(notifications().isEmpty());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(dialog).getTitle().toString().contains("1.1"));
    assertEquals("new", shadowOf(dialog).getMessage().toString());
    // Version 1.1 was served with updateTag 0, so the dialog has a negative button.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    waitFor(cancelled::isFinishing);

    UpgradeShowActivity confirmed = Robolectric.buildActivity(UpgradeShowActivity.class).setup().get();
    // Confirm starts the download and finishes the activity; the install follows once the download
    // succeeds.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(confirmed::isFinishing);
    assertInstallStarts();
  }

  @Test
  public void toastsShowAndNoRepeatReplacesText() {
    ModuleToast.show(context, "a");
    assertEquals("a", ShadowToast.getTextOfLatestToast());
    ModuleToast.showNoRepeat(context, "b");
    ModuleToast.showNoRepeat(context, "c");
    List<Toast> shown = shadowOf(context).getShownToasts();
    // showNoRepeat reuses one Toast for b and c, so the same object is shown twice with its text
    // replaced.
    assertSame(shown.get(1), shown.get(2));
    assertEquals("c", ShadowToast.getTextOfLatestToast());
  }
}
