package net.cylabex;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick a folder, starting at external storage. Tapping a row opens that folder in
 * place; the choose button returns the current folder as the "chosenDir" extra. BACK goes up a
 * folder until the start folder, then cancels.
 */
public class DirectoryPicker extends ListActivity {

	private File startDir;
	private File currentDir;
	private List<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser_list);
		findViewById(R.id.btnChoose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("chosenDir",
						currentDir.getAbsolutePath()));
				finish();
			}
		});
		startDir = Environment.getExternalStorageDirectory();
		show(startDir);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		show(new File(currentDir, names.get(position)));
	}

	@Override
	public void onBackPressed() {
		File parent = currentDir.getParentFile();
		if (currentDir.equals(startDir) || parent == null) {
			super.onBackPressed();
		} else {
			show(parent);
		}
	}

	/** Makes dir the current folder and lists its visible sub-folders by name. */
	private void show(File dir) {
		currentDir = dir;
		setTitle(dir.getAbsolutePath());
		names = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && !f.getName().startsWith(".")) {
					names.add(f.getName());
				}
			}
		}
		Collections.sort(names);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item, names));
	}
}
