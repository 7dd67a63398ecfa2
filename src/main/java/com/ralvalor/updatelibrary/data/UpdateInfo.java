/*
 * Plain holder for a new version's details: the force-update flag, version string, update notes
 * and availability flag. UpdateSharePreferenceUtils stores and rebuilds every field except the
 * availability flag.
 */
package com.ralvalor.updatelibrary.data;

public class UpdateInfo {
    /*该版本是否支持强制更新*/
    boolean forceUpdate;
    /*新版本的版本号*/
    private String version;
    /*新版本的更新内容*/
    private String info;
    /*该版本是否可用*/
    private boolean isUpdate;
/**
 * Leaves both strings null and both flags false. getUpdateMessage fills it through the setters.
 */
public UpdateInfo(){

}
    public UpdateInfo(boolean forceUpdate,String version,String info,boolean isUpdate){
        this.forceUpdate = forceUpdate;
        this.version = version;
        this.info= info;
        this.isUpdate =isUpdate;
    }
    public String getVersion() {
        return version;
    }

    public String getInfo() {
        return info;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    /**
     * The setter and getter are named setUpdate and isUpdate, but they back the isUpdate field.
     */
    public void setUpdate(boolean update) {
        isUpdate = update;
    }
}
