/*
 * Abstract base for the interface c that stores a URL and one listener for each of five listener
 * types declared in c; each setter replaces any earlier value, and subclasses read the protected
 * fields directly.
 */
package com.startapp.android.publish.video.b;

public abstract class a implements c {
    protected String url;

    protected c.e eListener;

    protected c.d dListener;

    protected c.c_2 cListener;

    protected c.b bListener;

    protected c.a aListener;

    @Override
    public void a(String url) {
        this.url = url;
    }

    @Override
    public void a(c.e listener) {
        this.eListener = listener;
    }

    @Override
    public void a(c.d listener) {
        this.dListener = listener;
    }

    @Override
    public void a(c.c_2 listener) {
        this.cListener = listener;
    }

    @Override
    public void a(c.b listener) {
        this.bListener = listener;
    }

    @Override
    public void a(c.a listener) {
        this.aListener = listener;
    }
}
