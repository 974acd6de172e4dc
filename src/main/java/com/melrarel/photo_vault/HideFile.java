package com.melrarel.photo_vault;

import java.util.ArrayList;

/**
 * The list of hidden files that AppSettings stores as JSON.
 */
public class HideFile {
    private ArrayList<FileInfo> filesList = new ArrayList<>();

    /**
     * A copy of the stored entries: callers walk it while they remove entries from this list.
     */
    public ArrayList<FileInfo> getFilesList() {
        return new ArrayList<>(filesList);
    }

    /**
     * Adds the file unless an equal entry is already stored.
     */
    public void addFile(FileInfo fileInfo) {
        if (!filesList.contains(fileInfo)) {
            filesList.add(fileInfo);
        }
    }

    public void removeFile(FileInfo fileInfo) {
        filesList.remove(fileInfo);
    }
}
