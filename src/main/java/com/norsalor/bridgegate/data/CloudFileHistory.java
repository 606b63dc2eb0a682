/*
 * Immutable, serializable file-history row. SystemManager.logCloudFileHistory sends its action,
 * account, file name, directory, address, time and previous name, together with a user it receives
 * as a separate argument.
 */
package com.norsalor.bridgegate.data;

import java.io.Serializable;

/**
 * One file-history row: what was done to which file, by whom, from where and when.
 */
public class CloudFileHistory implements Serializable {
    public final String action;
    public final String user;
    public final String fileName;
    public final String ip;
    public final String time;
    public final String renamedFrom;
    private final String account;
    private final String fullFileDirectory;

    /**
     * Argument order differs from field order: account comes third and fullFileDirectory fifth,
     * after fileName.
     */
    public CloudFileHistory(String action, String user, String account, String fileName, String fullFileDirectory,
            String ip, String time, String renamedFrom) {
        this.action = action;
        this.user = user;
        this.account = account;
        this.fileName = fileName;
        this.fullFileDirectory = fullFileDirectory;
        this.ip = ip;
        this.time = time;
        this.renamedFrom = renamedFrom;
    }

    public String getAccount() {
        return account;
    }

    public String getFullFileDirectory() {
        return fullFileDirectory;
    }
}
