package com.melrarel.photo_vault;

import java.util.ArrayList;

/**
 * Called on the main thread once ImageUnHider has moved its files.
 */
public interface FileHiderListner {
    public void onComplete(ArrayList<FileInfo> files, boolean hidden);
}
