package com.nordenia.stencil.lib.ui.util.bitmaps.util;

/**
 * The AsyncTask the list adapters use for their background work.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
