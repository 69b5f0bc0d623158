/*
 * Fetches the Dropbox account for the client's token off the UI thread and reports it to a
 * Callback on the UI thread. A DbxException is kept in the error field and the result is null.
 * onPostExecute calls onSuccess only when an account came back with no error; otherwise it calls
 * onError with the kept exception.
 */
package es.com.brarivex.photolapse;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

public class FetchAccountTask extends AsyncTask<Void, Void, FullAccount> {

    private DbxClientV2 client;
    private Callback callback;
    private Exception error;

    public interface Callback {
        void onSuccess(FullAccount result);
        void onError(Exception e);
    }

    FetchAccountTask(DbxClientV2 client, Callback callback){
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected FullAccount doInBackground(Void... voids) {
        try {
            return client.users().getCurrentAccount();
        } catch (DbxException e) {
            e.printStackTrace();
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(FullAccount fullAccount) {
        super.onPostExecute(fullAccount);
        if ( fullAccount != null && error == null){
            callback.onSuccess(fullAccount);
        } else {
            callback.onError(error);
        }
    }
}
