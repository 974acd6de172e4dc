/*
 * Shows the user's hidden videos in a grid and lets them hide new ones, unhide or delete selected
 * ones, or rescan the device. On view creation, LoadList reads the stored video list off the UI
 * thread, drops entries whose hidden file is gone, and fills data. If nothing remains, a
 * PhotoLoader scan reports back through onPreExecute and onPostExecute. Picking videos with the
 * floating button and unhiding from the menu both start an ImageUnHider that ends in onComplete,
 * which updates the stored list, data and the grid. Grid taps toggle items in selectedVideo, whose
 * size decides whether the delete and unlock menu items show.
 */
package com.melrarel.video_vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.gc.materialdesign.views.ButtonFloat;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melrarel.applock.Constants;
import com.melrarel.applock.R;
import com.melrarel.photo_vault.FileHiderListner;
import com.melrarel.photo_vault.FileInfo;
import com.melrarel.photo_vault.HideFile;
import com.melrarel.photo_vault.ImageUnHider;
import com.melrarel.photo_vault.PhotoVideoListner;
import com.melrarel.util.AppSettings;
import com.melrarel.util.PhotoLoader;
import com.melrarel.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import nl.solmerel.polypicker.VideoPickerActivity;
import nl.solmerel.polypicker.utils.AsyncTask;
import nl.solmerel.polypicker.utils.CustomParsableObject;

public class VideoVaultFragment extends Fragment implements PhotoVideoListner, Constants, FileHiderListner, View.OnClickListener {
    /**
     * Request code for the video picker; also passed as the request code to ImageUnHider and
     * PhotoLoader.
     */
    private static final int PICK_FROM_FILE = 2;
    private View rootView;
    private GridView grdView;
    private AQuery aq;
    private LinearLayout progressLayout;
    private ArrayAdapter<FileInfo> adapter;
    /**
     * Backs the adapter. LoadList, onComplete, askForDelete and askForRescan change it in place;
     * onPostExecute replaces it and then rebuilds the adapter.
     */
    private ArrayList<FileInfo> data;
    private MemoryBroadCast broadCast;
    /**
     * Items currently tapped in the grid; it is cleared after a delete or an unhide finishes.
     */
    private ArrayList<FileInfo> selectedVideo;
    private ProgressDialog pd;
    private MenuItem mnuUnlock, mnuDelete;
    private TextView txtNoPhoto;
    /**
     * Kept on the fragment instance, so the interstitial is requested at most once per instance
     * even when the view is made again.
     */
    private boolean isInterstitialShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = getActivity().getLayoutInflater().inflate(R.layout.photo_vault_fragment, container, false);
        // Without this, onCreateOptionsMenu is not called and mnuDelete and mnuUnlock are never
        // set.
        setHasOptionsMenu(true);
        //load aQuery
        aq = new AQuery(getActivity());
        //show memory bar
        Util.showMemoryBar(rootView, getActivity());

        //load array list
        selectedVideo = new ArrayList<FileInfo>();
        // A fresh list on each view creation keeps LoadList from appending the stored entries a
        // second time.
        data = new ArrayList<FileInfo>();
        txtNoPhoto = (TextView) rootView.findViewById(R.id.txtNoPhotoAdded);
        txtNoPhoto.setText(R.string.no_video_added);

        //load grid view
        grdView = (GridView) rootView.findViewById(R.id.gallery_grid);

        //main progress bar
        progressLayout = (LinearLayout) rootView.findViewById(R.id.progress_layout);

        //floating button
        ButtonFloat fab = (ButtonFloat) rootView.findViewById(R.id.fab_1);
        fab.setOnClickListener(this);

        //progress
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.please_wait));
        // The user cannot dismiss the dialog while files are hidden or unhidden; onComplete
        // dismisses it.
        pd.setCancelable(false);

        //ad
        AdView mAdView = new AdView(getActivity());
        LinearLayout linear = (LinearLayout) rootView.findViewById(R.id.adLayout);
        Util.showBannerAd(mAdView, linear, getActivity());

        //refresh memory bar on broadcast
        // Registered once per fragment, though the view may be made again, and unregistered in
        // onDestroy.
        if (broadCast == null) {
            broadCast = new MemoryBroadCast();
            getActivity().registerReceiver(broadCast, new IntentFilter("MemoryRefreshDownloadList"));
        }

        //start loading video
        new LoadList().execute();

        //interstitial ad
        if (!isInterstitialShown) {
            InterstitialAd interstitialAd = new InterstitialAd(getActivity());
            Util.showInterstitialAd(interstitialAd, getActivity());
            isInterstitialShown = true;
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //show video picker
            case R.id.fab_1:
                Intent intent = new Intent(getActivity(), VideoPickerActivity.class);
                // The result returns to onActivityResult under PICK_FROM_FILE.
                startActivityForResult(intent, PICK_FROM_FILE);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // ignored.
            getActivity().unregisterReceiver(broadCast);
        } catch (Exception e) {
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves everything unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_FILE:
                    // The picker returns its selection as the serializable extra "all_path".
                    CustomParsableObject o = (CustomParsableObject) data.getSerializableExtra("all_path");

                    Set<FileInfo> selectedVideos = o.getmSelectedVideos();

                    ArrayList<FileInfo> f = new ArrayList<FileInfo>();
                    for (FileInfo s : selectedVideos) {
                        // Only name, path and id are copied into fresh FileInfo objects; every
                        // other field stays as a new FileInfo has it.
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setFileName(s.getFileName());
                        fileInfo.setFilePath(s.getFilePath());
                        fileInfo.setId(s.getId());
                        f.add(fileInfo);
                    }
                    // Reverses the order in which the set's iteration produced the items.
                    Collections.reverse(f);
                    //start hiding operation
                    if (f.size() > 0) {
                        // Shown here and dismissed in onComplete once the ImageUnHider reports
                        // back.
                        pd.show();
                        // The true flag marks this as hiding; onComplete then gets true and
                        // adds the files to the stored list and to data.
                        new ImageUnHider(getActivity(), f, this, true, PICK_FROM_FILE).execute();
                    }
                    break;
            }
        }
    }

    private void fillList() {

        // The adapter wraps data itself, so edits to data appear after notifyDataSetChanged. If
        // data is replaced by another list, fillList must run again to bind it.
        adapter = new ArrayAdapter<FileInfo>(getActivity(), R.layout.grid_item_gallery_thumbnail, data) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                //inflate the thumbnail layout
                View v = getActivity().getLayoutInflater().inflate(R.layout.grid_item_gallery_thumbnail, null);

                //get item at position
                FileInfo fileInfo = getItem(position);

                //bind aQuery to the new view
                aq = aq.recycle(v);
                //show video marker and load thumbnail of the hidden file
                try {
                    // Any exception while marking or loading the thumbnail is ignored, and the
                    // cell is still returned, with the selection overlay applied.
                    aq.id(R.id.thumbnail_video).visible();
                    Glide.with(getActivity()).load(new File(fileInfo.getNewPath())).
                            into(aq.id(R.id.thumbnail_image).getImageView());
                } catch (Exception r) {
                }
                ((FrameLayout) v).setForeground(fileInfo.isSeleted ? getResources().getDrawable(R.drawable.gallery_photo_selected) : null);
                return v;
            }
        };

        grdView.setAdapter(adapter);

        grdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FileInfo fileInfo = adapter.getItem(position);

                // The flipped flag is drawn as the selected foreground in getView after
                // notifyDataSetChanged below.
                fileInfo.isSeleted = !fileInfo.isSeleted;

                if (fileInfo.isSeleted) {

                    selectedVideo.add(fileInfo);

                } else {

                    // Removes the first element that equals this item.
                    selectedVideo.remove(fileInfo);

                }
                adapter.notifyDataSetChanged();

                // For example, tapping two items and then one again leaves one selected, so both
                // menu items stay visible; tapping the last one again hides them.
                if (selectedVideo.size() > 0) {
                    mnuDelete.setVisible(true);
                    mnuUnlock.setVisible(true);
                } else {
                    mnuDelete.setVisible(false);
                    mnuUnlock.setVisible(false);
                }
            }
        });
    }

    class LoadList extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // An exception stops the loop; entries added to data before it stay.
            try {
                HideFile videoArray = AppSettings.getHideVideoArray(getActivity());
                ArrayList<FileInfo> filesList = videoArray.getFilesList();
                for (int i = 0; i < filesList.size(); i++) {
                    FileInfo fileInfo = filesList.get(i);
                    File file = new File(fileInfo.getNewPath());
                    // A stored entry whose hidden file no longer exists is removed from the stored
                    // list, and the list is saved after each such removal.
                    if (file.exists()) {
                        data.add(fileInfo);
                    } else {
                        videoArray.removeFile(fileInfo);
                        AppSettings.saveHideFillesVideo(getActivity(), videoArray);
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressLayout.setVisibility(View.GONE);
            // The grid is built only when something was loaded.
            if (data.size() > 0) {
                fillList();
            } else {
                // With nothing hidden yet, a PhotoLoader scan runs instead, and its results arrive
                // through onPreExecute and onPostExecute below.
                new PhotoLoader(PICK_FROM_FILE, VideoVaultFragment.this, getActivity()).execute();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.options_menu_unlock, menu);

        //find delete menu item
        mnuDelete = menu.findItem(R.id.item_delete);
        // Hidden until a grid tap selects something.
        mnuDelete.setVisible(false); //hide for first time


        //find unlock menu item
        mnuUnlock = menu.findItem(R.id.item_unlock);
        mnuUnlock.setVisible(false); //hide for first time

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.item_unlock:
                // Unhides every selected item; the dialog closes in onComplete.
                pd.show();
                // The false flag marks this as unhiding; onComplete then gets false and
                // removes the files from the stored list and from data.
                new ImageUnHider(getActivity(), selectedVideo, this, false, PICK_FROM_FILE).execute();
                break;

            case R.id.item_delete:
                askForDelete();
                break;

            case R.id.apps_menu_refresh:
                askForRescan();
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    private void askForRescan() {
        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.want_rescan_device)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saving an empty list first means the merge in onPostExecute rebuilds the stored
                // list only from the scan's results.
                AppSettings.saveHideFillesVideo(getActivity(), new HideFile());
                data.clear();
                // adapter is null when no grid has been built yet.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                new PhotoLoader(PICK_FROM_FILE, VideoVaultFragment.this, getActivity()).execute();
            }
        }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    private void askForDelete() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_file).setMessage(getString(R.string.do_you_want_to_delete)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Reads the stored list fresh, removes each selected item from it and from data,
                // and saves once after the loop.
                HideFile hiddenFiles = AppSettings.getHideVideoArray(getActivity());

                for (int i = 0; i < selectedVideo.size(); i++) {

                    FileInfo fileInfo = selectedVideo.get(i);
                    data.remove(fileInfo);
                    File file = new File(fileInfo.getNewPath());
                    if (file.exists()) {
                        // The hidden copy on disk is deleted; the result of delete is not checked.
                        file.delete();
                    }
                    hiddenFiles.removeFile(fileInfo);
                    adapter.notifyDataSetInvalidated();
                }

                AppSettings.saveHideFillesVideo(getActivity(), hiddenFiles);

                mnuDelete.setVisible(false);
                mnuUnlock.setVisible(false);

                // The deleted items are gone from data, so the selection starts empty again.
                selectedVideo.clear();

            }
        }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    @Override
    public void onComplete(ArrayList<FileInfo> files, boolean hidden) {
        try {
            // Any exception from dismiss is ignored.
            pd.dismiss();
        } catch (Exception e) {
        }
        //file path
        String[] files_path = new String[files.size()];
        if (!hidden) {
            HideFile hiddenFiles = AppSettings.getHideVideoArray(getActivity());
            for (int i = 0; i < files.size(); i++) {
                FileInfo fileInfo = files.get(i);
                files_path[i] = fileInfo.getFilePath();
                hiddenFiles.removeFile(fileInfo);
            }
            AppSettings.saveHideFillesVideo(getActivity(), hiddenFiles);
            // Removes every element of data that equals one of the unhidden files.
            data.removeAll(files);
        } else {
            HideFile hiddenFiles = AppSettings.getHideVideoArray(getActivity());
            for (int i = 0; i < files.size(); i++) {
                FileInfo fileInfo = files.get(i);
                files_path[i] = fileInfo.getFilePath();
                hiddenFiles.addFile(fileInfo);
            }
            AppSettings.saveHideFillesVideo(getActivity(), hiddenFiles);
            data.addAll(files);
        }
        if (files.size() > 0) {
            // When no grid was built yet, for example a first hide into an empty vault, fillList
            // creates the adapter before it is notified.
            if (adapter == null) {
                fillList();
            }
            adapter.notifyDataSetChanged();
            // No MIME types and no completion callback are given.
            MediaScannerConnection.scanFile(getActivity(), files_path, null, null);
        }

        try {
            // If the menu was never created these fields are null; the exception is ignored so the
            // rest of this method still runs.
            mnuDelete.setVisible(false);
            mnuUnlock.setVisible(false);
        } catch (Exception e) {
        }
        selectedVideo.clear();
        // Shows the empty-state text only when no videos remain.
        if (data.size() == 0) txtNoPhoto.setVisibility(View.VISIBLE);
        else txtNoPhoto.setVisibility(View.GONE);
    }

    class MemoryBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws the memory bar on the UI thread each time the "MemoryRefreshDownloadList"
            // broadcast arrives.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Util.showMemoryBar(rootView, getActivity());
                }
            });
        }
    }

    @Override
    public void onPreExecute() {
        // Progress callback from PhotoLoader, shown while it scans.
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostExecute(ArrayList<FileInfo> photoVideo) {
        progressLayout.setVisibility(View.GONE);
        // A null result only hides the progress and leaves the stored list and the grid unchanged.
        if (photoVideo != null) {
            // Merges the scan results into the stored list, saves it, and shows that same list.
            HideFile hiddenFiles = AppSettings.getHideVideoArray(getActivity());
            for (int i = 0; i < photoVideo.size(); i++) {
                FileInfo fileInfo = photoVideo.get(i);
                hiddenFiles.addFile(fileInfo);
            }
            AppSettings.saveHideFillesVideo(getActivity(), hiddenFiles);
            // data now refers to the list returned by getFilesList, so fillList runs next to build
            // an adapter bound to it.
            data = hiddenFiles.getFilesList();
            fillList();
            if (data.size() == 0) {
                txtNoPhoto.setVisibility(View.VISIBLE);
            } else {
                txtNoPhoto.setVisibility(View.GONE);
            }
        }
    }
}
