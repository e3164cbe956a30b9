/*
 * Runs the first BaseHttpRequest passed to execute on a background thread; subclasses read the
 * returned string in onPostExecute on the main thread.
 */
package com.renralia.joshige.tenka.task;

import android.os.AsyncTask;

public abstract class BaseHttpRequestTask extends AsyncTask<BaseHttpRequest, Void, String> {
	 @Override
	    protected String doInBackground(BaseHttpRequest... requests) {
	        return requests[0].execute();
	    }
}
