/*
 * Runs doInBackground on AsyncTask's background thread and hands the combined result to the
 * listener in onPostExecute.
 */
package com.fentera.newdidikempot2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports, on the main thread, whether all of them are
 * gone. A file that is already missing counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
        public interface FileDeleteTaskListener {
                void onResult(boolean success);
        }

        private final FileDeleteTaskListener listener;

        public FileDeleteTask(FileDeleteTaskListener listener) {
                this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... paths) {
                boolean success = true;
                for (String path : paths) {
                        File file = new File(path);
                        // Example: for a missing file and one that refuses deletion the result is
                        // false; for an empty list it is true.
                        if (file.exists() && !file.delete()) {
                                success = false;
                        }
                }
                return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
                // Runs on the main thread; the listener must not be null.
                listener.onResult(success);
        }
}
