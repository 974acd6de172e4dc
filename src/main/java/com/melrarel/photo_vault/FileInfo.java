package com.melrarel.photo_vault;

import java.io.Serializable;

/**
 * One photo or video: its name, the path it was hidden from and the path of the hidden file.
 * Two entries are equal when they name the same original path; isSeleted takes no part.
 */
public class FileInfo implements Serializable {
    private String fileName;
    private String filePath;
    private String newpath;
    private int id;
    public boolean isSeleted;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getNewPath() {
        return newpath;
    }

    public void setNewpath(String newpath) {
        this.newpath = newpath;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileInfo)) {
            return false;
        }
        String other = ((FileInfo) o).filePath;
        return filePath == null ? other == null : filePath.equals(other);
    }

    @Override
    public int hashCode() {
        return filePath == null ? 0 : filePath.hashCode();
    }
}
