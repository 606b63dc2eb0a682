package com.norsalor.ftp.ssh.server.postprocess;

import java.io.File;

/**
 * What was done to a file over SSH, waiting to be logged or processed by SSHThreadQueue.
 */
public class SSHProcessEvent {
    /**
     * RUN_WF asks for the account's real-time workflow. The other actions write a history row for
     * what was done.
     */
    public enum ACTION {
        UPLOAD, DOWNLOAD, DELETE, RENAME, RUN_WF
    }

    private final ACTION action;
    private final String filePath;
    private final String userName;
    private final String homeDirectory;
    private final String ipAddress;
    /**
     * For RENAME this holds the old full path; otherwise it is "".
     */
    private final String renamedFrom;

    /**
     * filePath is the file's full path, homeDirectory the account whose home folder holds it.
     */
    public SSHProcessEvent(ACTION action, String filePath, String userName, String homeDirectory, String ipAddress,
            String renamedFrom) {
        this.action = action;
        this.filePath = filePath;
        this.userName = userName;
        this.homeDirectory = homeDirectory;
        this.ipAddress = ipAddress;
        this.renamedFrom = renamedFrom;
    }

    public ACTION getAction() {
        return action;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The last element of filePath, e.g. "/data/in/a.csv" gives "a.csv".
     */
    public String getFileName() {
        return new File(filePath).getName();
    }

    public String getUserName() {
        return userName;
    }

    public String getHomeDirectory() {
        return homeDirectory;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getRenamedFrom() {
        return renamedFrom;
    }
}
