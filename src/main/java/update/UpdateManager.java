/*
 * Fetches a file over HTTP with OkHttp on an AsyncTask and saves it in the public download folder.
 * The file is named after the URL's last path segment, or update.apk when there is none. Progress
 * is published in percent as chunks arrive. The outcome, finished or failed, then reaches every
 * registered listener on the main thread. Listeners sit in a copy-on-write list, so they may be
 * added or removed while a notification loop runs.
 */
package update;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import app.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a new version into the public download folder and tells the listeners, on the main
 * thread, the progress in percent and then whether it finished or failed.
 */
public class UpdateManager {

	public interface UpdateListener {
		void onDownloadProgress(int progress);

		void onDownloadFinished();

		void onDownloadFailed();
	}

	private final List<UpdateListener> listeners = new CopyOnWriteArrayList<UpdateListener>();

	public void registerListener(UpdateListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(UpdateListener listener) {
		listeners.remove(listener);
	}

	public void download(String link) {
		// Each call starts a separate task. AsyncTask.execute must be called on the main thread
		// and runs tasks one at a time.
		new DownloadTask().execute(link);
	}

	class DownloadTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... links) {
			Request request = new Request.Builder().url(links[0]).build();
			String name = Uri.parse(links[0]).getLastPathSegment();
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// The result of mkdirs is ignored. If the folder cannot be made, opening the file
			// throws, and the download ends as failed.
			dir.mkdirs();
			try (Response response = new OkHttpClient().newCall(request).execute()) {
				// A non-2xx answer fails before any file is created.
				if (!response.isSuccessful()) {
					return false;
				}
				ResponseBody body = response.body();
				// contentLength is -1 when the server sends no length. In that case no progress is
				// published, only the final result.
				long total = body.contentLength();
				long done = 0;
				byte[] buffer = new byte[8192];
				try (InputStream in = body.byteStream();
						OutputStream out = new FileOutputStream(new File(dir, name == null ? "update.apk" : name))) {
					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						out.write(buffer, 0, n);
						done += n;
						if (total > 0) {
							// Multiplying before dividing keeps integer precision: 4096 of 8192
							// bytes gives 4096*100/8192 = 50.
							publishProgress((int) (done * 100 / total));
						}
					}
				}
				// The inner try closes both streams before true is returned, and the outer one
				// then closes the response.
				return true;
			} catch (IOException e) {
				AppLog.error(e.getMessage(), e);
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			for (UpdateListener listener : listeners) {
				listener.onDownloadProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Boolean finished) {
			for (UpdateListener listener : listeners) {
				if (finished) {
					listener.onDownloadFinished();
				} else {
					listener.onDownloadFailed();
				}
			}
		}
	}
}
