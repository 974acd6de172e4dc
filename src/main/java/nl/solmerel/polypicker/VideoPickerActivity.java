/*
 * Hosts VideoFragment and keeps the set of videos the user has picked. containsImage, addImage and
 * removeImage are the public entry points that code holding this activity uses to query and change
 * the selection. The done menu item wraps the whole set in a CustomParsableObject, returns it with
 * RESULT_OK and finishes.
 */
package nl.solmerel.polypicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.melrarel.applock.R;
import com.melrarel.photo_vault.FileInfo;

import java.util.HashSet;
import java.util.Set;

import nl.solmerel.polypicker.utils.CustomParsableObject;
import nl.solmerel.polypicker.utils.VideoFragment;

/**
 * Hosts VideoFragment and keeps the picked videos. The done item returns them as a
 * CustomParsableObject in the Serializable extra "all_path".
 */
public class VideoPickerActivity extends AppCompatActivity {

    /**
     * Membership follows FileInfo's equals and hashCode, so two FileInfo objects that compare
     * equal count as one pick. The order of picks is not kept.
     */
    private Set<FileInfo> selectedVideos = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_picker);
        // The bundle is null only on first creation. On recreation the fragment manager restores
        // the existing VideoFragment, so adding another one would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new VideoFragment()).commit();
        }
    }

    public boolean containsImage(FileInfo fileInfo) {
        return selectedVideos.contains(fileInfo);
    }

    public void addImage(FileInfo fileInfo) {
        selectedVideos.add(fileInfo);
    }

    public void removeImage(FileInfo fileInfo) {
        selectedVideos.remove(fileInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picker_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // An empty selection still finishes with RESULT_OK and an empty object.
            CustomParsableObject object = new CustomParsableObject();
            object.addData(selectedVideos);
            Intent intent = new Intent();
            intent.putExtra("all_path", object);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
