/*
 * Shows a grid of photo entries held in the list stored through AppSettings, and lets the user add
 * pictures, select some, and unlock or delete them. When the view is created, LoadList reads the
 * stored list off the main thread; if that list is empty, PhotoLoader runs and reports back
 * through onPreExecute and onPostExecute, which merge the results into the stored list and build
 * the grid. Pictures chosen in ImagePickerActivity, and selections sent with the unlock item, go
 * to ImageUnHider, whose results return through onComplete. The data list, selectedPics and the
 * two menu items are shared by all these paths, and each path saves the stored list before
 * updating the grid.
 */
package com.melrarel.photo_vault;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gc.materialdesign.views.ButtonFloat;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melrarel.applock.Constants;
import com.melrarel.applock.R;
import com.melrarel.util.AppSettings;
import com.melrarel.util.PhotoLoader;
import com.melrarel.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import nl.solmerel.polypicker.ImagePickerActivity;
import nl.solmerel.polypicker.utils.AsyncTask;

public class PhotoVaultFragment extends Fragment implements PhotoVideoListner, Constants, FileHiderListner, View.OnClickListener {
    /**
     * Request code used to recognise the picker result in onActivityResult.
     */
    private static final int PICK_FROM_FILE = 108;
    private View rootView;
    private MemoryBroadCast broadCast;
    /**
     * Set after the first interstitial request, so a view recreated for the same fragment instance
     * does not request another one.
     */
    private boolean isInterstitialShown;
    private GridView grdView;
    private ArrayAdapter<FileInfo> adapter;
    private TextView txtNoPhoto;
    /**
     * Entries currently toggled on in the grid; its size decides whether the delete and unlock
     * menu items are visible.
     */
    private ArrayList<FileInfo> selectedPics;
    private ProgressDialog pd;
    private MenuItem mnuDelete;
    private MenuItem mnuUnlock;
    private LinearLayout progressLayout;
    /**
     * Backing list for the adapter. LoadList and onPostExecute replace it outright, and
     * ArrayAdapter keeps the list it was built with, so a new adapter must be made with fillList
     * afterwards.
     */
    private ArrayList<FileInfo> data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = getActivity().getLayoutInflater().inflate(R.layout.photo_vault_fragment, container, false);
        setHasOptionsMenu(true);
        Util.showMemoryBar(rootView, getActivity());
        selectedPics = new ArrayList<>();
        data = new ArrayList<>();
        txtNoPhoto = (TextView) rootView.findViewById(R.id.txtNoPhotoAdded);
        grdView = (GridView) rootView.findViewById(R.id.gallery_grid);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.progress_layout);

        ButtonFloat fab = (ButtonFloat) rootView.findViewById(R.id.fab_1);
        fab.setOnClickListener(this);

        // Non-cancelable dialog shown before each ImageUnHider run and dismissed in onComplete.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(false);

        AdView mAdView = new AdView(getActivity());
        LinearLayout linear = (LinearLayout) rootView.findViewById(R.id.adLayout);
        Util.showBannerAd(mAdView, linear, getActivity());

        // Refreshes the memory bar when "MemoryRefreshDownloadList" is broadcast; registered once
        // per fragment, though the view may be made again, and unregistered in onDestroy.
        if (broadCast == null) {
            broadCast = new MemoryBroadCast();
            getActivity().registerReceiver(broadCast, new IntentFilter("MemoryRefreshDownloadList"));
        }
        // Loads the stored list; LoadList.onPostExecute then either shows it or starts a
        // PhotoLoader scan.
        new LoadList().execute();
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
            case R.id.fab_1:
                Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
                startActivityForResult(intent, PICK_FROM_FILE);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(broadCast);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored, and the "all_path" extra is read only for this request
        // code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_FROM_FILE) {
                String[] all_path = data.getStringArrayExtra("all_path");
                ArrayList<FileInfo> arrLst = new ArrayList<>();
                for (int i = 0; i < all_path.length; i++) {
                    String path = all_path[i];
                    // Keeps the text after the last slash, so "/sdcard/DCIM/a.jpg" gives "a.jpg";
                    // a path with no slash gives the whole string, because lastIndexOf returns -1
                    // and -1 + 1 is 0.
                    String fileName = path.substring(path.lastIndexOf("/") + 1);
                    if (fileName != null) {
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setFileName(fileName);
                        fileInfo.setFilePath(path);
                        arrLst.add(fileInfo);
                    }
                }
                Collections.reverse(arrLst);
                if (arrLst.size() > 0) {
                    pd.show();
                    // Runs with this fragment as listener; onComplete receives the resulting list
                    // and closes the progress dialog.
                    new ImageUnHider(getActivity(), arrLst, this, true, 1).execute();
                }
            }
        }
    }

    /**
     * Builds a fresh adapter over the current data list and attaches the tap handler that toggles
     * selection.
     */
    private void fillList() {
        adapter = new ArrayAdapter<FileInfo>(getActivity(), R.layout.grid_item_gallery_thumbnail, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a new cell for every position instead of reusing convertView, so each
                // cell's overlay and image always match its own item.
                View view = getActivity().getLayoutInflater().inflate(R.layout.grid_item_gallery_thumbnail, null);
                // The selection drawable is set as a FrameLayout foreground, so the root of the
                // thumbnail layout must be a FrameLayout.
                FileInfo fileInfo = getItem(position);
                ((FrameLayout) view).setForeground(fileInfo.isSeleted ?
                        getResources().getDrawable(R.drawable.gallery_photo_selected) : null);
                ImageView imgThumb = (ImageView) view.findViewById(R.id.thumbnail_image);
                try {
                    // Loads the thumbnail from getNewPath, not the original path; any load
                    // exception is swallowed and leaves the cell without an image.
                    Glide.with(getContext()).load(new File(fileInfo.getNewPath())).fitCenter().into(imgThumb);
                } catch (Exception e) {
                }
                return view;
            }
        };
        grdView.setAdapter(adapter);
        grdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileInfo fileInfo = adapter.getItem(position);
                // Toggles the flag on the shared FileInfo object, and selectedPics adds or removes
                // that same object.
                fileInfo.isSeleted = !fileInfo.isSeleted;
                if (fileInfo.isSeleted) {
                    selectedPics.add(fileInfo);
                } else {
                    selectedPics.remove(fileInfo);
                }
                adapter.notifyDataSetChanged();
                // Relies on onCreateOptionsMenu having already set mnuDelete and mnuUnlock.
                if (selectedPics.size() > 0) {
                    mnuDelete.setVisible(true);
                    mnuUnlock.setVisible(true);
                } else {
                    mnuDelete.setVisible(false);
                    mnuUnlock.setVisible(false);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.options_menu_unlock, menu);
        mnuDelete = menu.findItem(R.id.item_delete);
        // Both actions start hidden and are shown only once at least one entry is selected.
        mnuDelete.setVisible(false);

        mnuUnlock = menu.findItem(R.id.item_unlock);
        mnuUnlock.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.apps_menu_refresh:
                askForRescan();
                break;
            case R.id.item_unlock:
                pd.show();
                new ImageUnHider(getActivity(), selectedPics, this, false, 1).execute();
                break;
            case R.id.item_delete:
                askForDelete();
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    private void askForRescan() {
        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.want_rescan_device)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves an empty HideFile as the stored list and clears the grid before
                // PhotoLoader refills both through onPostExecute.
                AppSettings.saveHideFillesPhoto(getActivity(), new HideFile());
                data.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                new PhotoLoader(1, PhotoVaultFragment.this, getActivity()).execute();
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    private void askForDelete() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_file).setMessage(getString(R.string.do_you_want_to_delete)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For each selected entry, this removes it from the grid data, deletes the file at
                // getNewPath if it exists, and drops it from the stored list, which is saved once
                // after the loop.
                HideFile hiddenFiles = AppSettings.getHidePhotoArray(getActivity());
                for (int i = 0; i < selectedPics.size(); i++) {
                    FileInfo fileInfo = selectedPics.get(i);
                    data.remove(fileInfo);
                    File file = new File(fileInfo.getNewPath());
                    if (file.exists()) {
                        file.delete();
                    }
                    hiddenFiles.removeFile(fileInfo);
                    adapter.notifyDataSetInvalidated();
                }
                AppSettings.saveHideFillesPhoto(getActivity(), hiddenFiles);
                mnuDelete.setVisible(false);
                mnuUnlock.setVisible(false);
                // The deleted entries are no longer in data, so clearing the selection leaves the
                // menu state consistent with an empty selection.
                selectedPics.clear();
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }


    @Override
    public void onComplete(ArrayList<FileInfo> fileList, boolean hidden) {
        try {
            pd.dismiss();
        } catch (Exception e) {
        }
        String[] arr = new String[fileList.size()];
        if (!hidden) {
            HideFile hiddenFiles = AppSettings.getHidePhotoArray(getActivity());
            for (int i = 0; i < fileList.size(); i++) {
                FileInfo fileInfo = fileList.get(i);
                arr[i] = fileInfo.getFilePath();
                hiddenFiles.removeFile(fileInfo);
            }
            AppSettings.saveHideFillesPhoto(getActivity(), hiddenFiles);
            data.removeAll(fileList);
        } else {
            HideFile hiddenFiles = AppSettings.getHidePhotoArray(getActivity());
            for (int i = 0; i < fileList.size(); i++) {
                FileInfo fileInfo = fileList.get(i);
                arr[i] = fileInfo.getFilePath();
                hiddenFiles.addFile(fileInfo);
            }
            AppSettings.saveHideFillesPhoto(getActivity(), hiddenFiles);
            data.addAll(fileList);
        }
        if (fileList.size() > 0) {
            // Entries added to a vault that was empty may arrive before any adapter exists, so
            // fillList creates one here.
            if (adapter == null) {
                fillList();
            }
            adapter.notifyDataSetChanged();
            MediaScannerConnection.scanFile(getActivity(), arr, null, null);
        }

        try {
            // The menu items may not exist yet, so any failure while hiding them is ignored.
            mnuDelete.setVisible(false);
            mnuUnlock.setVisible(false);
        } catch (Exception e) {
        }
        selectedPics.clear();
        // Shows the empty message whenever data ends up empty, for example after unlocking the
        // last entry.
        if (data.size() == 0) {
            txtNoPhoto.setVisibility(View.VISIBLE);
        } else {
            txtNoPhoto.setVisibility(View.GONE);
        }
    }


    @Override
    public void onPreExecute() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostExecute(ArrayList<FileInfo> arr) {
        progressLayout.setVisibility(View.GONE);

        if (arr == null) {
            return;
        }
        HideFile hiddenFiles = AppSettings.getHidePhotoArray(getActivity());
        for (int i = 0; i < arr.size(); i++) {
            FileInfo fileInfo = arr.get(i);
            hiddenFiles.addFile(fileInfo);
        }
        AppSettings.saveHideFillesPhoto(getActivity(), hiddenFiles);
        // data now refers to the list from hiddenFiles, so fillList must run next to point the
        // adapter at it.
        data = hiddenFiles.getFilesList();
        fillList();
        if (data.size() == 0) {
            txtNoPhoto.setVisibility(View.VISIBLE);
        } else {
            txtNoPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the stored list off the UI thread; its onPostExecute starts PhotoLoader when nothing
     * is stored.
     */
    class LoadList extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            HideFile hiddenFiles = AppSettings.getHidePhotoArray(getActivity());
            // Assigns the shared field from the background thread; onPostExecute reads it only
            // after doInBackground has returned.
            data = hiddenFiles.getFilesList();
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressLayout.setVisibility(View.GONE);
            if (data.size() > 0) {
                fillList();
            } else {
                // An empty store triggers a scan, whose results return through the fragment's
                // onPostExecute.
                new PhotoLoader(1, PhotoVaultFragment.this, getActivity()).execute();
            }
        }
    }

    /**
     * Redraws the memory bar in rootView on the UI thread each time the broadcast arrives.
     */
    class MemoryBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Util.showMemoryBar(rootView, getActivity());
                }
            });
        }
    }
}
