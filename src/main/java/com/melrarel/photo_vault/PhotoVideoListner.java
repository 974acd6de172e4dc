/*
 * Callbacks a loading task calls before it runs and with its results.
 */
package com.melrarel.photo_vault;

import java.util.ArrayList;

public interface PhotoVideoListner {
    public void onPreExecute();

    public void onPostExecute(ArrayList<FileInfo> listData);
}
