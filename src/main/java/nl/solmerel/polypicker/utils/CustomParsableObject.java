/*
 * Serializable holder for one set of selected video records; addData keeps the given set itself,
 * so later changes to it show through the getter.
 */
package nl.solmerel.polypicker.utils;

import com.melrarel.photo_vault.FileInfo;

import java.io.Serializable;
import java.util.Set;

public class CustomParsableObject implements Serializable {
    private Set<FileInfo> mSelectedVideos;

    public void addData(Set<FileInfo> videos) {
        mSelectedVideos = videos;
    }

    public Set<FileInfo> getmSelectedVideos() {
        return mSelectedVideos;
    }
}
