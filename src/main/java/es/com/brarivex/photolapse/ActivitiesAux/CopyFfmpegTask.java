/*
 * Copies the bundled ffmpeg asset into the app's private files directory on a background thread,
 * then marks the copy executable. It publishes no progress and returns nothing; a failed read or
 * write closes whatever streams were opened and ends quietly.
 */
package es.com.brarivex.photolapse.ActivitiesAux;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyFfmpegTask extends AsyncTask<Void, Integer, Void> {

	Context context;
	
	public CopyFfmpegTask(Context context) {
		
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... voids) {

		InputStream is = null;
		FileOutputStream fos = null;

		try {
			is = context.getAssets().open("ffmpeg");
			fos = new FileOutputStream(new File(
					context.getFilesDir(), "ffmpeg"));
			byte[] buffer = new byte[4096];
			int n = 0;
			// read returns -1 at the end of the asset and may fill less than the buffer, so only
			// the first n bytes of each chunk are written.
			while (-1 != (n = is.read(buffer))) {
				fos.write(buffer, 0, n);
			}

			try {
				fos.close();
			} catch (IOException e) {
			}
			try {
				is.close();
			} catch (IOException e) {
			}

			File f = new File(context.getFilesDir() + "/ffmpeg");
			if (!f.exists())
				return null;
			f.setExecutable(true);

		} catch (IOException e) {
			// A copy that fails partway closes both streams too.
			try {
				if (is != null) is.close();
				if (fos != null) fos.close();
			} catch (IOException ignored) {
			}
			return null;
		}

		return null;
	}
}
