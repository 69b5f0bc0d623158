/*
 * Sends one local file to Dropbox through a caller-supplied DbxClientV2 on AsyncTask's background
 * thread, then reports on the UI thread. The Dropbox path is built from an optional folder prefix,
 * set by the constructor, and the file's name. Failures are only logged, so the user is not told.
 */
package es.com.brarivex.photolapse;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads one file to Dropbox in the background, then shows the img_guardada toast if it got there.
 * doInBackground returns the file on success and null on failure.
 */
public class DropboxUploadTask extends AsyncTask{

    // Objetos necesarios
    private DbxClientV2 client;
    private File file;
    private Context context;

    /**
     * Stays empty for the three-argument constructor, giving "/a.jpg"; the four-argument one
     * stores the prefix plus "/", so prefix "x" and file "a.jpg" upload to "/x/a.jpg".
     */
    private String pathPrefix = "";

    //Constructor con 3 parámetros
    DropboxUploadTask(DbxClientV2 client, File file, Context context){
        this.client = client;
        this.file = file;
        this.context = context;
    }

    //Constructor con 4 parámetros
    DropboxUploadTask(DbxClientV2 client, File file, String pathPrefix , Context context ){
        this.client = client;
        this.file = file;
        this.context = context;
        this.pathPrefix = pathPrefix+"/";
    }

    /**
     * Styles the toast's default view with the shape_toast background and centered text. Any
     * failure, such as the view not being a LinearLayout, falls back to a plain toast. The last
     * setGravity call, bottom with a 60 px offset, is the one in effect.
     */
    public void showToast(String msg, int length ){
        try{
            Toast toast = Toast.makeText(context, msg, length);
            toast.setGravity(Gravity.TOP,0, 0);
            View view = toast.getView();
            LinearLayout toastLayout = (LinearLayout) toast.getView();

            if (Build.VERSION.SDK_INT >= 16) {
                view.setBackground(context.getResources().getDrawable(R.drawable.shape_toast));
            } else {
                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_toast));
            }

            int size = toastLayout.getChildCount();
            if (size > 0){
                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                toastTV.setGravity(Gravity.CENTER);
            }

            toast.setGravity(Gravity.BOTTOM, 0, 60);

            toast.show();

        }catch (Exception e){
            Toast.makeText(context, msg, length).show();
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The try-with-resources closes the stream whether the upload succeeds or throws.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            UploadBuilder uploadBuilder = client.files().uploadBuilder("/"+pathPrefix+file.getName());
            // OVERWRITE replaces any file already at that path instead of failing.
            uploadBuilder.withMode(WriteMode.OVERWRITE);
            uploadBuilder.uploadAndFinish(inputStream);
            Log.d("Upload Status", "Success");
            return file;
        } catch (DbxException e) {
            Log.d("yyy", "DbxException: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("yyy", "IoException (Dropbox): " + e.getMessage());
            e.printStackTrace();
        }
        // Reached only after a caught exception; the null keeps onPostExecute from showing the
        // saved toast.
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (o != null) showToast(context.getString(R.string.img_guardada), Toast.LENGTH_SHORT);
    }
}
