package com.ralvalor.updatelibrary.data;

/**
 * Address of the update server, which serves update.json and the APK.
 */
public class ServerPathBean {
    private String serverIp;
    private int serverPort;

    public ServerPathBean(String serverIp, int serverPort) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }
}
