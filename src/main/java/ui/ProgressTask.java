package ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background job with a progress dialog: doInBackground runs on a worker thread while the
 * dialog shows the message; onPostExecute runs on the main thread after it and closes the dialog.
 */
public abstract class ProgressTask {
    /**
     * One worker thread for every task, so tasks run one after another in the order they were
     * executed.
     */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public final Context context;
    public final int message;
    public ProgressDialog dialog;
    final Handler main = new Handler(Looper.getMainLooper());

    public ProgressTask(Context context, int message) {
        this.context = context;
        this.message = message;
    }

    public abstract Object doInBackground(Object[] params);

    public void onPostExecute() {
        if (dialog != null) dialog.dismiss();
    }

    /** Shows the texts as the dialog's message. */
    public final void publishProgress(String... values) {
        main.post(() -> {
            // Only the first text is shown; the dialog is touched on the main thread only.
            if (dialog != null && values.length > 0) dialog.setMessage(values[0]);
        });
    }

    public final void execute(String... params) {
        // Indeterminate and not cancelable, so the dialog stays up until onPostExecute.
        dialog = ProgressDialog.show(context, null, context.getString(message), true, false);
        WORKER.execute(() -> {
            // The result is not passed on; onPostExecute is posted only after this returns.
            doInBackground(params);
            main.post(this::onPostExecute);
        });
    }
}
