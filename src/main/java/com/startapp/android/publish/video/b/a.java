package com.startapp.android.publish.video.b;

/**
 * Keeps the URL and each listener for subclasses. Setting one again replaces the earlier value,
 * and null is stored as given.
 */
public abstract class a implements c {
    protected String a_3;

    protected c.e b_10;

    protected c.d c_3;

    protected c.c_2 d;

    protected c.b e;

    protected c.a f;

    @Override
    public void a(String url) {
        this.a_3 = url;
    }

    @Override
    public void a(c.e listener) {
        this.b_10 = listener;
    }

    @Override
    public void a(c.d listener) {
        this.c_3 = listener;
    }

    @Override
    public void a(c.c_2 listener) {
        this.d = listener;
    }

    @Override
    public void a(c.b listener) {
        this.e = listener;
    }

    @Override
    public void a(c.a listener) {
        this.f = listener;
    }
}
