package com.ralvalor.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvalor.update.bean.CheckResult;
import com.ralvalor.update.enums.DownLoadFileError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Stand-in for the update SDK com.ralvalor.update, which no registry serves.
 * Callbacks other than onChecking and onStart run on the main thread.
 */
public class UpdateManager {
  private static UpdateManager mUpdateManager = null;
  private Context mContext;
  private volatile boolean mIsStop;

  public static synchronized UpdateManager getInstance() {
    if (mUpdateManager == null) {
      mUpdateManager = new UpdateManager();
    }
    return mUpdateManager;
  }

  public void init(Context context) {
    mContext = context.getApplicationContext();
  }

  public Context getContext() {
    return mContext;
  }

  public void checkUpdate(CheckCallback callback) {
    check(callback, null);
  }

  public void checkUpdate(CheckCallback callback, String serverIp, int serverPort) {
    check(callback, "http://" + serverIp + ":" + serverPort + "/");
  }

  /**
   * "0": another version than the installed one, "1": the same version, "2": no readable file.
   */
  private void check(final CheckCallback callback, final String server) {
    callback.onChecking();
    new Thread(() -> {
      CheckResult checkResult = new CheckResult();
      try {
        URL base = server == null ? null : new URL(server);
        InputStream in = base == null ? mContext.getAssets().open("update.json")
            : new URL(base, "update.json").openStream();
        JSONObject json;
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
          json = new JSONObject(scanner.useDelimiter("\\A").next());
        }
        CheckResult.Update update = new CheckResult.Update(json.getString("version"),
            json.optString("comment"), json.optInt("updateTag"));
        JSONArray files = json.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
          JSONObject file = files.getJSONObject(i);
          update.getFiles().add(new CheckResult.Update.File(file.getString("fId"),
              file.getLong("fSize"), new URL(base, file.getString("url")).toString()));
        }
        String version = mContext.getPackageManager()
            .getPackageInfo(mContext.getPackageName(), 0).versionName;
        checkResult.setResult(update.getVersion().equals(version) ? "1" : "0");
        checkResult.getUpdates().add(update);
      } catch (Exception e) {
        checkResult.setResult("2");
      }
      post(() -> callback.onCheckResult(checkResult));
    }).start();
  }

  public void downloadFile(final CheckResult.Update.File file, final DownloadCallback callback) {
    callback.onStart(file.getfId());
    mIsStop = false;
    final File target = new File(callback.downloadDir(), file.getfId() + ".apk");
    new Thread(() -> {
      try {
        download(file, callback, target);
      } catch (IOException e) {
        post(() -> callback.onError(file.getfId(), DownLoadFileError.IO_ERROR, e));
      }
    }).start();
  }

  private void download(CheckResult.Update.File file, DownloadCallback callback, File target)
      throws IOException {
    String fileId = file.getfId();
    long current = target.length();
    if (current > 0 && current >= file.getfSize()) {
      post(() -> callback.onComplete(fileId, target.getPath()));
      return;
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(file.getUrl()).openConnection();
    if (current > 0) {
      connection.setRequestProperty("Range", "bytes=" + current + "-");
    }
    int code = connection.getResponseCode();
    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
      post(() -> callback.onError(fileId, DownLoadFileError.HTTP_ERROR, null));
      return;
    }
    if (code == HttpURLConnection.HTTP_OK) {
      current = 0;
    }
    long length = connection.getContentLength();
    long total = length < 0 ? file.getfSize() : current + length;
    long reported = current;
    try (InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(target, current > 0)) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        if (mIsStop) {
          out.close();
          post(() -> callback.onStop(fileId));
          return;
        }
        out.write(buffer, 0, read);
        current += read;
        if (current - reported >= callback.unit() || current == total) {
          reported = current;
          long progress = current;
          post(() -> callback.onProgress(fileId, total, progress));
        }
      }
    }
    post(() -> callback.onComplete(fileId, target.getPath()));
  }

  public void stopDownload() {
    mIsStop = true;
  }

  private void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
