package com.ralvalor.update;

import com.ralvalor.update.enums.DownLoadFileError;

/**
 * Stand-in for the update SDK com.ralvalor.update, which no registry serves.
 */
public interface DownloadCallback {
  void onStart(String fileId);

  void onProgress(String fileId, long totalSize, long currentSize);

  void onStop(String fileId);

  void onError(String fileId, DownLoadFileError error, Exception exception);

  void onComplete(String fileId, String path);

  int unit();

  String downloadDir();
}
