package com.mivorio.dev614087.app991435;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups; the pages hold the running one to cancel it.
 */
public abstract class MetadataLoader<P, R> extends AsyncTask<P, Void, R> {
}
