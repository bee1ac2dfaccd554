package com.lormelin.korayavcinewsong;

import android.os.AsyncTask;

/**
 * Base type of the track-info lookups, so a screen can hold and cancel whichever one runs. The
 * lookups report only from onPostExecute, so a cancelled task calls nothing back.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
