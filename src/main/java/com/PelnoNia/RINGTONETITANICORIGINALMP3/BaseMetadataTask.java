package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.os.AsyncTask;

/**
 * Looks up the info of one track on a background thread and hands it to a callback.
 */
public abstract class BaseMetadataTask<P> extends AsyncTask<P, Void, ItemResult> {

    /** Told the outcome of a lookup, on the main thread. */
    public interface BaseMetadataTaskCallback {
        /** The lookup finished; result may be null or {@link ItemResult#empty()}. */
        void onResult(BaseMetadataTask task, ItemResult result);

        /** The lookup failed; by default reported as a null result. */
        default void onError(BaseMetadataTask task, Exception error) {
            onResult(task, null);
        }
    }

    private final BaseMetadataTaskCallback callback;
    private Exception error;

    protected BaseMetadataTask(BaseMetadataTaskCallback cb) {
        callback = cb;
    }

    /** Reads the info of one source; runs on the background thread. */
    protected abstract ItemResult load(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final ItemResult doInBackground(P... params) {
        try {
            // Only the first parameter is looked up; any others are ignored.
            return load(params[0]);
        } catch (Exception e) {
            // Kept for onPostExecute, which reports it on the main thread.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        // A failure is reported through onError even if a result was produced.
        if (error != null) {
            callback.onError(this, error);
        } else {
            callback.onResult(this, result);
        }
    }
}
