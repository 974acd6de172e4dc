package com.melrarel.photo_vault;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.melrarel.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * Moves files into the vault folder of their type (hide) or back to where they came from
 * (unhide), off the main thread. The hidden file keeps its original absolute path under the
 * vault folder, e.g. /sdcard/DCIM/a.jpg becomes /sdcard/.applock_vault/photos/sdcard/DCIM/a.jpg.
 */
public class ImageUnHider extends AsyncTask<Void, Void, ArrayList<FileInfo>> {

    public static final String VAULT_FOLDER = ".applock_vault";

    private Context context;
    private ArrayList<FileInfo> files;
    private FileHiderListner listner;
    private boolean hide;
    private int type;

    public ImageUnHider(Context context, ArrayList<FileInfo> files, FileHiderListner listner, boolean hide, int type) {
        this.context = context;
        // The caller clears its own list in onComplete, so work on a copy.
        this.files = new ArrayList<>(files);
        this.listner = listner;
        this.hide = hide;
        this.type = type;
    }

    /**
     * The vault folder of a type: 1 for photos, 2 for videos.
     */
    public static File getVaultFolder(int type) {
        return new File(Environment.getExternalStorageDirectory(), VAULT_FOLDER + "/" + (type == 2 ? "videos" : "photos"));
    }

    @Override
    protected ArrayList<FileInfo> doInBackground(Void... params) {
        ArrayList<FileInfo> moved = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            FileInfo fileInfo = files.get(i);
            if (hide) {
                File to = new File(getVaultFolder(type).getPath() + fileInfo.getFilePath());
                to.getParentFile().mkdirs();
                if (move(fileInfo.getFilePath(), to.getPath())) {
                    fileInfo.setNewpath(to.getPath());
                    moved.add(fileInfo);
                }
            } else {
                new File(fileInfo.getFilePath()).getParentFile().mkdirs();
                if (move(fileInfo.getNewPath(), fileInfo.getFilePath())) {
                    moved.add(fileInfo);
                }
            }
        }
        return moved;
    }

    /**
     * Renames the file, or copies it and deletes the source when the rename fails.
     */
    private boolean move(String from, String to) {
        File source = new File(from);
        if (source.renameTo(new File(to))) {
            return true;
        }
        if (Util.copyFile(from, to)) {
            source.delete();
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(ArrayList<FileInfo> result) {
        listner.onComplete(result, hide);
    }
}
