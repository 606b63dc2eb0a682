/*
 * Builds one CloudFileHistory row per file action and returns it without storing it. Each public
 * method fixes the action name and passes through to row, which splits the full path into name and
 * folder and stamps the current time.
 */
package com.norsalor.ftp.ssh.server;

import com.norsalor.bridgegate.data.CloudFileHistory;

import java.io.File;
import java.util.Date;
import java.util.Optional;

/**
 * Makes the file-history row of what was done to a file; filePath is the file's full path, homeDirectory the account
 * whose home folder holds it.
 */
public class CloudFileHistoryWriter {

    public static Optional<CloudFileHistory> addFileHistory(String filePath, String user, String homeDirectory,
            String ip) {
        return row("UPLOAD", filePath, user, homeDirectory, ip, "");
    }

    public static Optional<CloudFileHistory> downloadFileHistory(String filePath, String user, String homeDirectory,
            String ip) {
        return row("DOWNLOAD", filePath, user, homeDirectory, ip, "");
    }

    public static Optional<CloudFileHistory> removeFileHistory(String filePath, String user, String homeDirectory,
            String ip) {
        return row("DELETE", filePath, user, homeDirectory, ip, "");
    }

    public static Optional<CloudFileHistory> renameFileHistory(String renamedFrom, String filePath, String user,
            String homeDirectory, String ip) {
        // Only renames carry renamedFrom, the earlier path; every other action passes an empty
        // string.
        return row("RENAME", filePath, user, homeDirectory, ip, renamedFrom);
    }

    public static Optional<CloudFileHistory> getFileHistory(String filePath, String user, String homeDirectory,
            String ip) {
        return row("RUN_WF", filePath, user, homeDirectory, ip, "");
    }

    private static Optional<CloudFileHistory> row(String action, String filePath, String user, String homeDirectory,
            String ip, String renamedFrom) {
        // A null or empty path gives an empty Optional rather than a row with no name, so callers
        // must handle the empty case.
        if (filePath == null || filePath.isEmpty()) {
            return Optional.empty();
        }
        // For /data/acme/in/a.csv the row gets name a.csv and folder /data/acme/in; a bare name
        // such as a.csv has no parent, so its folder is null.
        File file = new File(filePath);
        return Optional.of(new CloudFileHistory(action, user, homeDirectory, file.getName(), file.getParent(), ip,
                new Date().toString(), renamedFrom));
    }
}
