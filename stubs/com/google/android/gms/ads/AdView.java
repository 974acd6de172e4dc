/*
 * Stand-in for the ad service's banner view (no registry serves it). It is an empty view that never
 * fills: no ad is requested over the network and nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
		setVisibility(GONE);
	}

	/** Asks for an ad; the stand-in never fills, so the view stays hidden. */
	public void loadAd() {
	}
}
