package com.norsalor.bridgegate.clustering.ftp;

import java.io.Serializable;

/**
 * One transfer in a server's report: which file, when, how big, how fast, to or from whom.
 */
public class FtpReportItem implements Serializable {
    private final String id;
    private final long time;
    private final int count;
    private final String fileName;
    private final String filePath;
    private final String ip;
    private final long size;
    private final long speed;
    private final String success;
    private final String remoteIP;
    private final String homeDir;
    private final String user;
    private final String direction;

    /**
     * Arguments are stored as given with no checks; a null one prints as "null" in toString.
     */
    public FtpReportItem(String id, long time, int count, String fileName, String filePath, String ip, long size,
            long speed, String success, String remoteIP, String homeDir, String user, String direction) {
        this.id = id;
        this.time = time;
        this.count = count;
        this.fileName = fileName;
        this.filePath = filePath;
        this.ip = ip;
        this.size = size;
        this.speed = speed;
        this.success = success;
        this.remoteIP = remoteIP;
        this.homeDir = homeDir;
        this.user = user;
        this.direction = direction;
    }

    @Override
    public String toString() {
        return direction + " " + filePath + " " + size + " bytes by " + user + " from " + remoteIP;
    }
}
