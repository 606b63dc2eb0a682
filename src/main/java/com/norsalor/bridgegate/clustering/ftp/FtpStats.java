/*
 * Serializable holder of one server's figures, filled through setters.
 * SystemManager.updateSshStats passes it to Utils.serialize, and getSshStats casts what
 * Utils.deserialize returns back to this class. Most figures are strings that start as "0"; the
 * memory figures are longs and active is a boolean. Logged-in users go into ftpUsers as
 * comma-joined lines and transfers into ftpUserReports as FtpReportItem objects. Both lists start
 * empty per instance, and their setters replace the list object itself.
 */
package com.norsalor.bridgegate.clustering.ftp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The figures of one FTP or SSH server, sent to the BridgeGate cluster.
 */
public class FtpStats implements Serializable {
    /**
     * Every string figure starts as "0", even alias, addresses and the last login fields, so a
     * reader sees "0" both for a field never set and for a reported zero.
     */
    private String alias = "0";
    private String currentDownloadSpeed = "0";
    private String currentUploadSpeed = "0";
    private String loggedInUsers = "0";
    private String downloadedFiles = "0";
    private String failedLogins = "0";
    private String lastLoginDateTime = "0";
    private String lastLoginIP = "0";
    private String lastLoginUser = "0";
    private String successfulLogins = "0";
    private String totalLogins = "0";
    private String totalServerBytesRcvd = "0";
    private String totalServerBytesSent = "0";
    private String totalServerBytesXfrd = "0";
    private String uploadedFiles = "0";
    private String bgVersion = "0";
    private String bgBuild = "0";
    private String ipAddress = "0";
    private String localhost = "0";
    /**
     * SystemManager.updateSshStats sends this value as the key of these stats.
     */
    private String ipAddressKey = "0";
    private String port = "0";
    private String serverStartTime = "0";
    /**
     * Primitive defaults: active is false and the three memory figures are 0 until set.
     */
    private boolean active;
    private long totalMemory;
    private long freeMemory;
    private long maxMemoryUseAllowed;
    /**
     * Each instance gets its own empty lists; after a setter swaps in a caller's list, the add
     * methods append to that caller's list.
     */
    private List<String> ftpUsers = new ArrayList<>();
    private List<FtpReportItem> ftpUserReports = new ArrayList<>();

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getCurrentDownloadSpeed() {
        return currentDownloadSpeed;
    }

    public void setCurrentDownloadSpeed(String currentDownloadSpeed) {
        this.currentDownloadSpeed = currentDownloadSpeed;
    }

    public String getCurrentUploadSpeed() {
        return currentUploadSpeed;
    }

    public void setCurrentUploadSpeed(String currentUploadSpeed) {
        this.currentUploadSpeed = currentUploadSpeed;
    }

    public String getLoggedInUsers() {
        return loggedInUsers;
    }

    public void setLoggedInUsers(String loggedInUsers) {
        this.loggedInUsers = loggedInUsers;
    }

    public String getDownloadedFiles() {
        return downloadedFiles;
    }

    public void setDownloadedFiles(String downloadedFiles) {
        this.downloadedFiles = downloadedFiles;
    }

    public String getFailedLogins() {
        return failedLogins;
    }

    public void setFailedLogins(String failedLogins) {
        this.failedLogins = failedLogins;
    }

    public String getLastLoginDateTime() {
        return lastLoginDateTime;
    }

    public void setLastLoginDateTime(String lastLoginDateTime) {
        this.lastLoginDateTime = lastLoginDateTime;
    }

    public String getLastLoginIP() {
        return lastLoginIP;
    }

    public void setLastLoginIP(String lastLoginIP) {
        this.lastLoginIP = lastLoginIP;
    }

    public String getLastLoginUser() {
        return lastLoginUser;
    }

    public void setLastLoginUser(String lastLoginUser) {
        this.lastLoginUser = lastLoginUser;
    }

    public String getSuccessfulLogins() {
        return successfulLogins;
    }

    public void setSuccessfulLogins(String successfulLogins) {
        this.successfulLogins = successfulLogins;
    }

    public void setTotalLogins(String totalLogins) {
        this.totalLogins = totalLogins;
    }

    public String getTotalServerBytesRcvd() {
        return totalServerBytesRcvd;
    }

    public void setTotalServerBytesRcvd(String totalServerBytesRcvd) {
        this.totalServerBytesRcvd = totalServerBytesRcvd;
    }

    public String getTotalServerBytesSent() {
        return totalServerBytesSent;
    }

    public void setTotalServerBytesSent(String totalServerBytesSent) {
        this.totalServerBytesSent = totalServerBytesSent;
    }

    public String getTotalServerBytesXfrd() {
        return totalServerBytesXfrd;
    }

    public void setTotalServerBytesXfrd(String totalServerBytesXfrd) {
        this.totalServerBytesXfrd = totalServerBytesXfrd;
    }

    public String getUploadedFiles() {
        return uploadedFiles;
    }

    public void setUploadedFiles(String uploadedFiles) {
        this.uploadedFiles = uploadedFiles;
    }

    public void setBgVersion(String bgVersion) {
        this.bgVersion = bgVersion;
    }

    public void setBgBuild(String bgBuild) {
        this.bgBuild = bgBuild;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setLocalhost(String localhost) {
        this.localhost = localhost;
    }

    public String getIpAddressKey() {
        return ipAddressKey;
    }

    public void setIpAddressKey(String ipAddressKey) {
        this.ipAddressKey = ipAddressKey;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setServerStartTime(String serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }

    public void setFreeMemory(long freeMemory) {
        this.freeMemory = freeMemory;
    }

    public void setMaxMemoryUseAllowed(long maxMemoryUseAllowed) {
        this.maxMemoryUseAllowed = maxMemoryUseAllowed;
    }

    /**
     * Returns the held list itself, not a copy, so a caller's changes show in these stats.
     */
    public List<String> getFtpUsers() {
        return ftpUsers;
    }

    /**
     * Keeps the given list itself; after a null list, addFtpUsers throws NullPointerException.
     */
    public void setFtpUsers(List<String> ftpUsers) {
        this.ftpUsers = ftpUsers;
    }

    /**
     * Adds a logged-in user: remote address, session, user name and since when (blank when not known).
     */
    public void addFtpUsers(String remoteAddress, String session, String user, String since) {
        ftpUsers.add(String.join(",", remoteAddress, session, user, since));
    }

    /**
     * Also returned as is; addFtpReportItem appends to whichever list was last installed by
     * setFtpUserReports.
     */
    public List<FtpReportItem> getFtpUserReports() {
        return ftpUserReports;
    }

    public void setFtpUserReports(List<FtpReportItem> ftpUserReports) {
        this.ftpUserReports = ftpUserReports;
    }

    public void addFtpReportItem(FtpReportItem item) {
        ftpUserReports.add(item);
    }
}
