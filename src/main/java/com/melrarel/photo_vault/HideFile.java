package com.melrarel.photo_vault;

import java.util.ArrayList;

/**
 * The list of hidden files that AppSettings stores as JSON.
 */
public class HideFile {
    private ArrayList<FileInfo> filesList = new ArrayList<>();

    public ArrayList<FileInfo> getFilesList() {
        if (filesList == null) {
            filesList = new ArrayList<>();
        }
        return filesList;
    }

    /**
     * Adds the file unless an equal entry is already stored.
     */
    public void addFile(FileInfo fileInfo) {
        if (!getFilesList().contains(fileInfo)) {
            filesList.add(fileInfo);
        }
    }

    public void removeFile(FileInfo fileInfo) {
        getFilesList().remove(fileInfo);
    }
}
