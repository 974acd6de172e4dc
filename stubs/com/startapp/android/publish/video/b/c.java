/*
 * Stand-in for the ad SDK's video player interface (no registry serves it): the URL setter and
 * the listener setters, with empty listener interfaces.
 */
package com.startapp.android.publish.video.b;

public interface c {

	/** Sets the video URL. */
	void a(String url);

	void a(e listener);

	void a(d listener);

	void a(c_2 listener);

	void a(b listener);

	void a(a listener);

	interface e {
	}

	interface d {
	}

	interface c_2 {
	}

	interface b {
	}

	interface a {
	}
}
