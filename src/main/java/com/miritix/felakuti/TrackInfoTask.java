/*
 * Makes the AsyncTask steps final, so every lookup checks cancellation the same way and a subclass
 * can only supply the work and the hand-off.
 */
package com.miritix.felakuti;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups. The screens keep one field of this type so they can
 * cancel whichever lookup is running. A subclass looks up its single parameter in lookUp() on
 * the background thread, keeps the result in its own fields, and hands it to its callback in
 * deliver() on the main thread. A cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    /** Runs on the background thread with the first execute() argument (null when none). */
    protected abstract void lookUp(P param);

    /** Runs on the main thread after lookUp() unless the task was cancelled. */
    protected abstract void deliver();

    @Override
    protected final Void doInBackground(P... params) {
        // Checked first, so a task cancelled while still queued does no work.
        if (!isCancelled()) {
            lookUp(params != null && params.length > 0 ? params[0] : null);
        }
        // The result type is Void; results travel through the subclass's fields instead.
        return null;
    }

    @Override
    protected final void onPostExecute(Void unused) {
        // deliver() depends on the same cancellation flag that lookUp() does.
        if (!isCancelled()) {
            deliver();
        }
    }
}
