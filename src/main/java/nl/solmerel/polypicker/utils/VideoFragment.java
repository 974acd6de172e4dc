/*
 * Shows the playable videos from the device media store in a grid and toggles their selection in
 * the hosting picker activity. onCreateView inflates the grid, builds a progress dialog that
 * cannot be cancelled and starts GalleryLoader. GalleryLoader shows the dialog, runs loadData on a
 * worker thread, passes the list to postGalleriesLoad and then dismisses the dialog. loadData
 * queries internal and then external storage through getGalleries. Each tap updates both the
 * activity's selection and the record's own selected flag, then redraws the grid.
 */
package nl.solmerel.polypicker.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.melrarel.applock.R;
import com.melrarel.photo_vault.FileInfo;
import com.melrarel.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import nl.solmerel.polypicker.VideoPickerActivity;

public class VideoFragment extends Fragment {

    private GridView mGalleryGridView;
    private VideoPickerActivity mActivity;
    private VideoGalleryAdapter galleryAdapter;
    private ProgressDialog pd;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        mGalleryGridView = (GridView)rootView.findViewById(R.id.gallery_grid);
        // The cast requires the host activity to be a VideoPickerActivity; the click handler later
        // calls its selection methods.
        mActivity = (VideoPickerActivity) getActivity();
        pd = new ProgressDialog(mActivity);
        pd.setCancelable(false);
        pd.setMessage(getString(R.string.please_wait));
        // A new load starts each time the view is created, so recreating the fragment queries the
        // media store again.
        new GalleryLoader().execute();
        return rootView;
    }

    public ArrayList<FileInfo> loadData(){

          ArrayList<FileInfo> galleries = new ArrayList<>();

          // Internal results are added before external ones, so the list is grouped by storage
          // location.
          ArrayList<FileInfo> internal = getGalleries(getActivity(), 0, 0);
          galleries.addAll(internal); //add internal storage galleries

          ArrayList<FileInfo> external = getGalleries(getActivity(), 1, 0);
          galleries.addAll(external); //add external storage galleries
          return galleries;
    }

    /**
     * Get the existing, playable videos of one storage location
     * @param c
     * @param location 0 for internal storage, otherwise external storage
     * @param type
     * @return
     */

    private ArrayList<FileInfo> getGalleries(Context c, int location, int type){

        // Keyed by path, so videos of the same name in different folders are all offered.
        HashMap<String,FileInfo> found = new HashMap<>();

        String [] projection = {MediaStore.Video.Media._ID,MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DATA};
        // Rows come back with the newest IDs first, but that order is not kept once they go into
        // the map.
        String sort = MediaStore.Video.Media._ID + " DESC";

        Uri loc;

        if (location == 0) {
            loc = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        } else {
            loc = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        Cursor cur = c.getContentResolver().query(loc, projection, null, null, sort);


        // An empty cursor fails moveToFirst, so the loop is skipped and an empty list is returned.
        if(cur.moveToFirst()){

            // Column indexes are looked up once, outside the row loop.
            int colId = cur.getColumnIndex(MediaStore.Video.Media._ID);
            int colDisName = cur.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
            int colPath = cur.getColumnIndex(MediaStore.Video.Media.DATA);

            do{
                int id = cur.getInt(colId);
                String name = cur.getString(colDisName);
                String path = cur.getString(colPath);

                FileInfo fileInfo = new FileInfo();
                fileInfo.setId(id);
                fileInfo.setFilePath(path);
                fileInfo.setFileName(name);

                File file = new File(path);
                // Rows are kept only if the file still exists on disk and reports a positive
                // duration; a later row with the same path replaces the earlier entry.
                if(file.exists() && Util.getVideoDuration(path,getActivity()) > 0){
                  found.put(path,fileInfo);
                }

            }while (cur.moveToNext());
        }
        // The cursor is closed only after the loop has finished reading every row.
        cur.close();

        // The list follows the map's iteration order rather than the query's sort.
        return new ArrayList<>(found.values());
    }

    public void  postGalleriesLoad(ArrayList<FileInfo> galleries){
        galleryAdapter = new VideoGalleryAdapter(getActivity(), R.layout.grid_item_gallery_thumbnail, galleries);
        mGalleryGridView.setAdapter(galleryAdapter);

        mGalleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FileInfo image = galleryAdapter.getItem(i);
                // Tapping toggles membership: a record not yet in the activity is added, otherwise
                // it is removed.
                if (!mActivity.containsImage(image)) {
                    mActivity.addImage(image);
                } else {
                    mActivity.removeImage(image);
                }
                // The flag is flipped whichever branch ran, so it matches the activity's selection
                // only if both started out in step.
                image.isSeleted = !(image.isSeleted);
                galleryAdapter.notifyDataSetChanged();

            }
        });

    }


    /**

     * Loads the videos in the background while showing a progress dialog

     */

    class GalleryLoader extends  AsyncTask<Void, Void, ArrayList<FileInfo>> {
        @Override
        protected ArrayList<FileInfo> doInBackground(Void... arg) {
            // Runs off the main thread and reads the media store through the fragment's activity.
            return loadData();
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown on the main thread before the background query begins.
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute( ArrayList<FileInfo> galleries) {
            // Any exception while building the grid is swallowed, so the dialog below is still
            // dismissed.
            try {
                postGalleriesLoad(galleries);
            } catch (Exception e) {
            }
            pd.dismiss();
        }
    }

}
