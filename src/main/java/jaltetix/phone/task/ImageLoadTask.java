/*
 * Downloads one image on a background thread and decodes it into a bitmap. The constructor keeps
 * the URL and a weak context reference, and loadBitmap does the work off the main thread.
 * onPostExecute notifies each listener only when loading returned true and the status was 200;
 * otherwise it clears the listeners and shows an error toast. Callers add to the public listener
 * list before execute and can read bitmap once notified.
 */
package jaltetix.phone.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.utils.SecureHttpClient;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ImageLoadTask extends AsyncTask {

    /**
     * Weak, so a pending download does not keep the context alive.
     */
    private WeakReference<Context> contextRef;

    private String url;

    public List<TaskListener> listeners;

    private int statusCode;

    public File file;

    public Bitmap bitmap;

    @Override protected final Object doInBackground(final Object[] params) {
        return loadBitmap();
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Boolean success = (Boolean) result;

        if (!isCancelled()) {

            if (success) {
                if (statusCode == 200) {
                    for (TaskListener listener : listeners) {
                        listener.onComplete();
                    }
                } else {
                    listeners.clear();
                    AppConfig.showErrorToast(statusCode);
                }
            } else {
                listeners.clear();
                AppConfig.showErrorToast(statusCode);
            }
        }
    }

    @Override
    protected final void onProgressUpdate(final Object[] values) {
    }

    public ImageLoadTask(final Context context, final String url) {
        this.contextRef = new WeakReference<Context>(context);
        listeners = new ArrayList<TaskListener>();
        this.url = url;

        AppConfig.logDebug("url=" + url);
    }

    @Override protected final void onPreExecute() {
    }

    private Boolean loadBitmap() {
        // Returning false here leaves statusCode at 0, so the error toast is shown with 0.
        if (url == null || !AppConfig.isNetworkAvailable(contextRef.get())) {
            return false;
        }

        // up to three attempts until an image is decoded
        for (int i = 0; i < 3 && bitmap == null; i++) {
            AppConfig.logDebug("get image..." + i);

            try {
                InputStream is;

                // A new client is made for each attempt, and statusCode keeps the code from the
                // last attempt that got a response.
                SecureHttpClient client = new SecureHttpClient();

                is = client.openStream(contextRef.get(), this.url);
                statusCode = client.responseCode;

                // decodeStream returns null for data it cannot decode, and that also triggers
                // another attempt.
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (final Exception e) {
                AppConfig.logDebug("LoadImgSynchronizeTask exception..." + e.toString());
                continue;
            }
        }

        // Reached after the loop whether or not a bitmap was decoded, so onPostExecute decides by
        // statusCode alone.
        return true;
    }
}
