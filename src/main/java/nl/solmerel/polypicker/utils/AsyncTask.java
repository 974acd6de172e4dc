package nl.solmerel.polypicker.utils;

/**
 * Base of the vaults' background loaders.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
