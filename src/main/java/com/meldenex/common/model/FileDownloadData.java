/*
 * Tracks file downloads for one item identified by refId and refType, which are fixed when it is
 * built. The waiting and downloaded name sets start empty, and status and progress start at 0.
 */
package com.meldenex.common.model;

import com.meldenex.common.enums.FileDownloadType;

import java.util.HashSet;
import java.util.Set;

public class FileDownloadData {

    public long id;
    public final long refId;
    public final FileDownloadType refType;
    public Set<String> waitingForDownloadFiles;
    public Set<String> downloadedFiles;
    public int status;
    public float downloadProgress;

    public FileDownloadData(long refId, FileDownloadType refType) {
        this.refId = refId;
        this.refType = refType;
        this.waitingForDownloadFiles = new HashSet<>();
        this.downloadedFiles = new HashSet<>();
    }
}
