/*
 * Supplies the update server path bean. DEFAULT_SERVERPATH reads the bean from XDJAUpdateManager's
 * config on every call and returns null while no config exists.
 */
package com.ralvalor.updatelibrary.data;

import com.ralvalor.updatelibrary.XDJAUpdateManager;

public interface ServerPathInterface {
    ServerPathInterface DEFAULT_SERVERPATH = new ServerPathInterface() {
        @Override
        public ServerPathBean getServerPath() {
            if (XDJAUpdateManager.getConfig() != null) {
                return XDJAUpdateManager.getConfig().getServerPathBean();
            } else {
                return null;
            }
        }
    };

    ServerPathBean getServerPath();
}
