/*
 * Lists the device's external images in a grid and returns the ones the user picks. loadImages
 * queries MediaStore once in onCreate, newest first, and keeps only rows whose file exists. An
 * ArrayAdapter shows each path as a Glide thumbnail. selectedPaths is shared by three parts: the
 * cell click listener toggles a path in or out, getView draws the selected overlay from it, and
 * the done item copies it into the result. Because the set keeps insertion order, the returned
 * array lists paths in the order they were picked.
 */
package nl.solmerel.polypicker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melrarel.applock.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Grid of the device's images. Tapping a cell picks or unpicks it, and the done item returns the
 * picked paths as the String[] extra "all_path".
 */
public class ImagePickerActivity extends AppCompatActivity {

    private ArrayAdapter<String> adapter;
    /**
     * A path is either in the set or not, so it appears at most once in the result. LinkedHashSet
     * keeps pick order rather than grid order.
     */
    private Set<String> selectedPaths = new LinkedHashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_gallery);
        GridView grdView = (GridView) findViewById(R.id.gallery_grid);

        // loadImages runs on the main thread during onCreate, and the list it returns stays fixed
        // for the activity's lifetime.
        adapter = new ArrayAdapter<String>(this, R.layout.grid_item_gallery_thumbnail, loadImages()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // GridView passes a recycled cell when it has one, and a new view is inflated only
                // when it does not. The FrameLayout cast further down relies on the thumbnail
                // layout's root being a FrameLayout.
                View view = convertView;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.grid_item_gallery_thumbnail, parent, false);
                }
                String path = getItem(position);
                ImageView imgThumb = (ImageView) view.findViewById(R.id.thumbnail_image);
                // A failed thumbnail load is ignored so one bad file does not break the grid.
                try {
                    Glide.with(ImagePickerActivity.this).load(new File(path)).into(imgThumb);
                } catch (Exception e) {
                }
                ((FrameLayout) view).setForeground(selectedPaths.contains(path) ?
                        getResources().getDrawable(R.drawable.gallery_photo_selected) : null);
                return view;
            }
        };
        grdView.setAdapter(adapter);
        grdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = adapter.getItem(position);
                // remove returns true only when the path was already picked, so tapping a picked
                // cell unpicks it. Otherwise the path is added. For example, tapping A gives {A},
                // then B gives {A, B}, then A again gives {B}.
                if (!selectedPaths.remove(path)) {
                    selectedPaths.add(path);
                }
                // Redraws the visible cells so that getView sets each overlay again from the
                // updated set.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Paths of the external images whose file exists, newest first.
     */
    private ArrayList<String> loadImages() {
        ArrayList<String> paths = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        // Sorting by _ID descending puts the most recently added MediaStore rows first. A null
        // cursor yields an empty grid.
        Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media._ID + " DESC");
        if (cur == null) {
            return paths;
        }
        int colPath = cur.getColumnIndex(MediaStore.Images.Media.DATA);
        while (cur.moveToNext()) {
            String path = cur.getString(colPath);
            // Rows with no DATA value, or whose file has been deleted, are left out, so every grid
            // cell points at an existing file.
            if (path != null && new File(path).exists()) {
                paths.add(path);
            }
        }
        cur.close();
        return paths;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picker_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            Intent intent = new Intent();
            // With nothing picked, this puts an empty array in the result, not null.
            intent.putExtra("all_path", selectedPaths.toArray(new String[selectedPaths.size()]));
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
