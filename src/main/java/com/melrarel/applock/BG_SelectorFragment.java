/*
 * Lets the user pick one of four lock-screen themes from thumbnail previews and keeps a memory bar
 * up to date. Tapping a thumbnail stores its index, 0 to 3, through AppSettings.setBgIndex;
 * AskPasswordScr later reads that index to choose its drawables. The tap also shows a toast and
 * starts DetectorService with ACTION_FULL_START. A receiver registered for the
 * "MemoryRefreshDownloadList" action redraws the memory bar into rootView, and onDestroy
 * unregisters it.
 */
package com.melrarel.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melrarel.service.DetectorService;
import com.melrarel.util.AppSettings;
import com.melrarel.util.Util;

/**
 * Main class for selecting the Background image and set to pass list Screen
 */
public class BG_SelectorFragment extends Fragment implements OnClickListener {

	/** DECLARATION OF ALL VARIABLES */
	private View rootView;
	/**
	 * Null until the first onCreateView. The null check there stops a recreated view from
	 * registering a second receiver.
	 */
	private MemoryBroadCast broadCast;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Kept in a field so the receiver draws the memory bar into the latest inflated view.
		rootView = inflater.inflate(R.layout.activity_bg_selector, container, false);

		/** MEMORY BAR CREATE */
		Util.showMemoryBar(rootView, getActivity());
		// Load the image
		loadImage(rootView);
		// Registered with the first view and released in onDestroy. Each broadcast redraws the
		// memory bar.
		if (broadCast == null) {
			broadCast = new MemoryBroadCast();
			getActivity().registerReceiver(broadCast, new IntentFilter("MemoryRefreshDownloadList"));
		}
		return rootView;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from unregistering is swallowed, so onDestroy always completes.
			getActivity().unregisterReceiver(broadCast);
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Method call to initialize the image to ImageView component
	 */
	private void loadImage(View rootView) {

		ImageView img1 = (ImageView) rootView.findViewById(R.id.img1);
		ImageView img2 = (ImageView) rootView.findViewById(R.id.img2);
		ImageView img3 = (ImageView) rootView.findViewById(R.id.img3);
		ImageView img4 = (ImageView) rootView.findViewById(R.id.img4);
		img1.setOnClickListener(this);
		img2.setOnClickListener(this);
		img3.setOnClickListener(this);
		img4.setOnClickListener(this);
		// Image loading errors are ignored; a thumbnail that fails to load stays blank, but its
		// click listener is already set.
		try {
			Glide.with(getActivity()).load(R.drawable.ref1).centerCrop().into(img1);
			Glide.with(getActivity()).load(R.drawable.ref2).centerCrop().into(img2);
			Glide.with(getActivity()).load(R.drawable.ref3).centerCrop().into(img3);
			Glide.with(getActivity()).load(R.drawable.ref4).centerCrop().into(img4);
		} 
		catch (Exception e) {
		}

	}

	
	/**
	 * Method call on click on the image
	 * 
	 * @param BgIndex
	 *            index of the real background image resource
	 */
	
	private void btnClick(int BgIndex) {
	
		// The index is saved before the service is started, so it is already stored when the
		// service starts.
		AppSettings.setBgIndex(getActivity(), BgIndex);
		Toast mToast = Toast.makeText(getActivity(), getResources().getString(R.string.bg_set), Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();

		Intent i = new Intent(getActivity(), DetectorService.class);
		i.setAction(DetectorService.ACTION_FULL_START);
		getActivity().startService(i);

	}

	
	@Override
	public void onClick(View v) {
		// img1 to img4 map to indices 0 to 3, the same order AskPasswordScr uses for bg1 to bg4
		// and the four key themes.
		if (v.getId() == R.id.img1) {
			btnClick(0);
		} else if (v.getId() == R.id.img2) {
			btnClick(1);
		} else if (v.getId() == R.id.img3) {
			btnClick(2);
		} else if (v.getId() == R.id.img4) {
			btnClick(3);
		}
	}
	
	
	class MemoryBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// The redraw is posted through runOnUiThread because it updates views inside rootView.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Util.showMemoryBar(rootView, getActivity());
				}
			});

		}

	}
		
}
