/*
 * Keeps the latest known update in the private "update_remind" SharedPreferences file.
 * onChangeUpdateState stores an UpdateInfo, and getUpdateMessage rebuilds it. getIsUpdateState
 * compares the stored version with AppUtil.getCurrentVersion. onChangeVersion overwrites the
 * stored version with the installed one, so that comparison becomes false after an install.
 */
package com.ralvalor.updatelibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvalor.updatelibrary.data.UpdateInfo;

public class UpdateSharePreferenceUtils {
    private  static final String UPDATE_REMIND="update_remind";
    private static final String VERSION="version";
    private static final String INFO="info";
    private static final String FORCEUPDATE="forceUpdate";

    public static void onChangeUpdateState(Context context, UpdateInfo updateInfo){
        SharedPreferences sharePreferences= context.getSharedPreferences(UPDATE_REMIND, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =sharePreferences.edit();
        editor.putString(VERSION,updateInfo.getVersion());
        editor.putString(INFO,updateInfo.getInfo());
        editor.putBoolean(FORCEUPDATE,updateInfo.isForceUpdate());

        // The isUpdate flag is never written, so an UpdateInfo read back through getUpdateMessage
        // always has it false. commit() writes synchronously, and its result is ignored.
        editor.commit();
    }

    /**
     * 缓存的数据是不是已经安装过，否则是最新可以升级的状态
     * @param mContext
     * */
    public  static boolean getIsUpdateState(Context mContext) {
        SharedPreferences sharePreferences = mContext.getSharedPreferences(UPDATE_REMIND, Context.MODE_PRIVATE);
        // With nothing stored, the default is the installed version, so the method returns false.
        // For example, a stored "2.0" against an installed "1.0" returns true. The test is
        // inequality, so an older stored version also returns true.
        String version = sharePreferences.getString(VERSION, AppUtil.getCurrentVersion(mContext));
        if (AppUtil.getCurrentVersion(mContext).equals(version)) {
            /*已经更新安装了*/
            return  false;
        } else {
            return true;
        }

    }
    public static  UpdateInfo getUpdateMessage(Context context){
        SharedPreferences sharePreferences= context.getSharedPreferences(UPDATE_REMIND, Context.MODE_PRIVATE);
        UpdateInfo updateInfo=new UpdateInfo();
        // Missing entries default to the installed version, empty notes and no forced update,
        // which is the state getIsUpdateState reports as already installed.
        updateInfo.setVersion(sharePreferences.getString(VERSION,AppUtil.getCurrentVersion(context)));
        updateInfo.setInfo(sharePreferences.getString(INFO,""));
        updateInfo.setForceUpdate(sharePreferences.getBoolean(FORCEUPDATE,false));
        return updateInfo;
    }

    /**
     * 安装成功后更改当前版本号
     * @param mContext
     * */
    public static void onChangeVersion(Context mContext){
        SharedPreferences sharePreferences= mContext.getSharedPreferences(UPDATE_REMIND, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =sharePreferences.edit();
        // Only the version key is replaced. The stored notes and force flag remain until the next
        // onChangeUpdateState.
        editor.putString(VERSION,AppUtil.getCurrentVersion(mContext));
        editor.commit();
    }
}
