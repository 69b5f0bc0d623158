package es.com.brarivex.photolapse;

import android.os.AsyncTask;

/**
 * Fetches the current account in the background and reports the result through Callback on the
 * main thread.
 */
public class FetchAccountTask extends AsyncTask<Void, Void, d.b.a.x.h.d_2> {

    private d.b.a.x.a client;
    private Callback callback;
    private Exception error;

    public interface Callback {
        void onSuccess(d.b.a.x.h.d_2 result);
        void onError(Exception e);
    }

    FetchAccountTask(d.b.a.x.a client, Callback callback){
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected d.b.a.x.h.d_2 doInBackground(Void... voids) {
        try {
            return client.b().a();
        } catch (d.b.a.f e) {
            e.printStackTrace();
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(d.b.a.x.h.d_2 fullAccount) {
        super.onPostExecute(fullAccount);
        // onError gets the stored exception. If the result is null and no exception was caught,
        // onError receives null.
        if ( fullAccount != null && error == null){
            callback.onSuccess(fullAccount);
        } else {
            callback.onError(error);
        }
    }
}
