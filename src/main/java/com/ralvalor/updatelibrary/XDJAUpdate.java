/*
 * Runs an app self-update through a single shared instance that wraps UpdateManager. A check reads
 * update data from assets or from the configured server. It caches the CheckResult, stores state
 * in shared preferences and reports the result to the caller's UpdateInterface. A later
 * onDownLoadApkFile call downloads the first file of the cached update and starts the system
 * installer when it finishes. The callback is dropped after each reported check and each finished
 * download, so every call must pass its interface again. mIsCheckingOrLoading tells callers
 * whether a check or download is under way.
 */
package com.ralvalor.updatelibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.ralvalor.update.CheckCallback;
import com.ralvalor.update.DownloadCallback;
import com.ralvalor.update.UpdateManager;
import com.ralvalor.update.bean.CheckResult;
import com.ralvalor.update.enums.DownLoadFileError;
import com.ralvalor.updatelibrary.data.ServerPathBean;
import com.ralvalor.updatelibrary.data.UpdateInfo;
import com.ralvalor.updatelibrary.utils.UpdateSharePreferenceUtils;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * 升级管理类
 */
public class XDJAUpdate implements CheckCallback {

  private static XDJAUpdate mXdjaUpdate = null;
  /**
   * When false (the default), incomplete or failed download files are deleted so the next download
   * starts from zero; when true they are kept.
   */
  private boolean isNeedBreakPointResume;
  //升级回调接口
  private UpdateInterface mUpdateInterface;
  //正在检查或后下载
  private boolean mIsCheckingOrLoading;
  /**
   * 服务器信息
   */
  private ServerPathBean mServerPathBean;
  //是否读取assets
  private boolean mIsReadAssets;
  //升级信息
  private CheckResult mCheckResult;

  private XDJAUpdate() {
  }

  /**
   * Creates the instance on first use; the second null check inside the lock stops two threads
   * that both passed the first check from each creating one.
   */
  public static XDJAUpdate getInstance() {
    if (mXdjaUpdate == null) {
      synchronized (XDJAUpdate.class) {
        if (mXdjaUpdate == null) {
          mXdjaUpdate = new XDJAUpdate();
        }
      }
    }
    return mXdjaUpdate;
  }

  /**
   * 字段ServerPathBean
   *
   * @param serverPathBean
   */
  public void setServerPathBean(ServerPathBean serverPathBean) {
    this.mServerPathBean = serverPathBean;
  }

  public ServerPathBean getServerPathBean(){
    return mServerPathBean;
  }

  /**
   * 字段setIsReadAssets
   *
   * @param isReadAssets
   */
  public void setIsReadAssets(boolean isReadAssets) {
    mIsReadAssets = isReadAssets;
  }

  /**
   * 设置是否断点续传,默认不开启断点续传
   *
   * @param isNeedBreakPointResume
   */
  public void setIsNeedBreakPointResume(boolean isNeedBreakPointResume) {
    this.isNeedBreakPointResume = isNeedBreakPointResume;
  }

  /**
   * 开始检测升级
   * @param updateInterface
   */
  public void onStartCheckUpdate(UpdateInterface updateInterface) {
    mUpdateInterface = updateInterface;
    mIsCheckingOrLoading = true;
    // Assets mode never reads mServerPathBean.
    if (mIsReadAssets){
      //读取assets
      UpdateManager.getInstance().checkUpdate(this);
    } else {
      //读取网络数据
      if (mServerPathBean == null){
        //请求服务器的信息不存在时,请先设置
        CheckResult checkResult = new CheckResult();
        // Without server info, a made-up result "-1" goes straight to onCheckResult, so the caller
        // hears back at once with an empty UpdateInfo.
        checkResult.setResult("-1");
        onCheckResult(checkResult);
      } else {
        // Results come back through onChecking and onCheckResult, because this object is passed as
        // the CheckCallback.
        UpdateManager.getInstance()
            .checkUpdate(this, mServerPathBean.getServerIp(),
                mServerPathBean.getServerPort());
      }
    }
  }

  @Override public void onChecking() {
    mIsCheckingOrLoading = true;
  }

  /**
   * Result "0" means an update exists and "1" means none; any other code leaves UpdateInfo empty
   * and writes no preferences. Only the first update entry is read.
   */
  @Override public void onCheckResult(@NonNull CheckResult checkResult) {
    mIsCheckingOrLoading = false;
    this.mCheckResult = checkResult;
    UpdateInfo updateInfo = new UpdateInfo();
    if (mCheckResult.getResult().equals("0")) {
      //有更新
      updateInfo
          .setVersion(mCheckResult.getUpdates().get(0).getVersion());
      updateInfo.setInfo(mCheckResult.getUpdates().get(0).getComment());
      // An updateTag of 0 marks an optional update; any other value forces it.
      if (checkResult.getUpdates().get(0).getUpdateTag() == 0) {
        updateInfo.setForceUpdate(false);
      } else {
        updateInfo.setForceUpdate(true);
      }
      updateInfo.setUpdate(true);
      UpdateSharePreferenceUtils.onChangeUpdateState(UpdateManager.getInstance().getContext(),
          updateInfo);
    } else if (mCheckResult.getResult().equals("1")) {
      //无更新
      UpdateSharePreferenceUtils.onChangeVersion(UpdateManager.getInstance().getContext());
    }
    // The raw result string is passed on, then the callback is released, so one interface gets one
    // check result.
    if (mUpdateInterface != null) {
      mUpdateInterface.onUpdateCheckResult(checkResult.getResult(), updateInfo);
      onReleaseResource();
    }
  }

  /**
   * 下载文件
   *
   * @param updateInterface 升级回调接口
   */
  public boolean onDownLoadApkFile(UpdateInterface updateInterface) {
    mUpdateInterface = updateInterface;
    // Returns true when there is nothing to download, either because no check has run or because
    // the last result was not "0"; false means the download was handed to UpdateManager.
    if (mCheckResult == null || !mCheckResult.getResult().equals("0")) {
      return true;
    }
    // Only the first file of the first update is downloaded.
    UpdateManager.getInstance().downloadFile(mCheckResult.getUpdates().get(0).getFiles().get(0),
        new DownloadCallback() {
          @Override public void onStart(@NonNull String fileId) {
            mIsCheckingOrLoading = true;
            if (mUpdateInterface != null) {
              mUpdateInterface.onUpdatedownloadStart();
            }
            //删除没完成下载的文件
            onDeleteUnFinishedApkFile(getDownLoadApkPath(this.downloadDir(), fileId),mCheckResult.getUpdates().get(0).getFiles().get(0));
          }

          @Override public void onProgress(@NonNull String fileId, long totalSize, long currentSize) {
            if (mUpdateInterface != null) {
              mUpdateInterface.onUpdatedownloadProgress(totalSize, currentSize);
            }
          }

          // A stop sends no callback to the UI; clearing mCheckResult means a new check is needed
          // before the next download.
          @Override public void onStop(@NonNull String fileId) {
            mIsCheckingOrLoading = false;
            //删除没完成下载的文件
            onDeleteApkFile(getDownLoadApkPath(this.downloadDir(), fileId));
            mCheckResult = null;
            onReleaseResource();
          }

          @Override public void onError(@NonNull String fileId, @Nullable DownLoadFileError error,
              @Nullable Exception exception) {
            mIsCheckingOrLoading = false;
            //删除下载失败的文件
            onDeleteApkFile(getDownLoadApkPath(this.downloadDir(), fileId));
            if (mUpdateInterface != null) {
              mUpdateInterface.onUpdatedownloadError();
            }
            mCheckResult = null;
            onReleaseResource();
          }

          // Installs from the path UpdateManager reports, not from getDownLoadApkPath.
          // mCheckResult is kept, so calling onDownLoadApkFile again downloads once more.
          @Override public void onComplete(@NonNull String fileId, @NonNull String path) {
            mIsCheckingOrLoading = false;
            if (mUpdateInterface != null) {
              mUpdateInterface.onUpdatedownloadSuccess();
            }
            onInstallApk(path, UpdateManager.getInstance().getContext());
            onReleaseResource();
          }

          @Override public int unit() {
            // Progress is reported in units of 1024 * 1024 = 1048576 bytes.
            return 1024 * 1024;  // 进度条更新依据
          }

          @NonNull @Override public String downloadDir() {
            // 文件下载的存放地址
            return UpdateManager.getInstance().getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
          }
        });
    return false;
  }

  /**
   * 停止下载
   */
  public void onStopLoad() {
    // Clears the flag at once; the partial file is removed later in the onStop callback.
    mIsCheckingOrLoading = false;
    UpdateManager.getInstance().stopDownload();
  }

  /**
   * 判断升级内部是否存在升级检测或下载
   * @return
   */
  public boolean isCheckingOrLoading(){
    return mIsCheckingOrLoading;
  }

  /**
   * 安装下载好的apk
   * @param apkPath
   */
  private void onInstallApk(String apkPath,Context context){
    File file = new File(apkPath);
    if (file.exists()){
      Intent intent = new Intent(Intent.ACTION_VIEW);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri contentUri = FileProvider.getUriForFile(
            context
            , context.getPackageName() + ".fileprovider"
            , file);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
      } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
      }
      context.startActivity(intent);
    }
  }

  /**
   * 检查文件
   * @param path
   */
  private void onDeleteUnFinishedApkFile(String path,CheckResult.Update.File file){
    // getOffset creates an empty file if none exists, so a missing file counts as offset 0.
    if (!isNeedBreakPointResume){
      try {
        File targetFile = new File(path);
        long offset = getOffset(targetFile);
        //下载未完成,删除文件
        if (offset < file.getfSize() - 1) {
          onDeleteApkFile(path);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 字段getOffset
   *
   * @param of
   * @return
   */
  private long getOffset(final File of) throws IOException {
    final long offset;
    if (!of.exists()) {
      //noinspection ResultOfMethodCallIgnored
      of.createNewFile();
      offset = 0;
    } else {
      // Offset is length minus one, so a 1000-byte file gives 999 and an empty file gives -1,
      // which the next line raises to 0.
      offset = of.length() - 1;
    }
    return offset < 0 ? 0 : offset;
  }

  /**
   * 删除没有下载完成的或者下载失败的apk文件
   */
  private void onDeleteApkFile(String path){
    // The same resume flag also guards the deletes in onStop and onError, so with resuming enabled
    // no file is ever removed.
    if (!isNeedBreakPointResume){
      if (!TextUtils.isEmpty(path)){
        File file = new File(path);
        if (file.exists()){
          file.delete();
        }
      }
    }
  }

  /**
   * 获取下载apk路径
   * @param fileId
   * @return
   */
  private String getDownLoadApkPath(String fileDir,String fileId){
    StringBuilder builder = new StringBuilder();
    // Example: dir "/x/Download" and fileId "abc" give "/x/Download/abc.apk".
    builder.append(fileDir).append("/").append(fileId).append(".apk");
    return builder.toString();
  }

  /**
   * 释放资源
   */
  private void onReleaseResource(){
    // Dropping the reference means later download or check events reach no UI until a new
    // interface is passed in.
    if (mUpdateInterface != null){
      mUpdateInterface = null;
    }
  }

  /**
   * <p>
   * 升级回调接口
   *
   */
  public interface UpdateInterface {
    /**
     * The result uses the same codes as onCheckResult: "0" update, "1" none, "-1" no server info
     * set.
     */
    void onUpdateCheckResult(String result, UpdateInfo updateInfo);

    void onUpdatedownloadStart();

    void onUpdatedownloadProgress(long totalSize, long currentSize);

    void onUpdatedownloadSuccess();

    void onUpdatedownloadError();
  }
}
