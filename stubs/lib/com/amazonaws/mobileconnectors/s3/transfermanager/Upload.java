// Stand-in for the AWS SDK's Upload: one HTTP PUT on its own thread, reported to listeners as event 4 (done) or 8 (failed).
package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one unsigned PUT with a fixed image/jpeg type on a thread started here, then one final
 * event. The AWS SDK signs its requests and reports byte progress as it goes, and its
 * waitForCompletion throws on failure, where this one only joins.
 */
public class Upload {
    private final List<ProgressListener> listeners = new ArrayList<>();
    private final Thread thread;
    private ProgressEvent result;

    Upload(final String url, final File file) {
        thread = new Thread() {
            public void run() {
                int code = ProgressEvent.FAILED_EVENT_CODE;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "image/jpeg");
                    try (OutputStream os = conn.getOutputStream()) {
                        Files.copy(file.toPath(), os);
                    }
                    if (conn.getResponseCode() / 100 == 2) code = ProgressEvent.COMPLETED_EVENT_CODE;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish(new ProgressEvent(code));
            }
        };
        thread.start();
    }

    private void finish(ProgressEvent event) {
        List<ProgressListener> toTell;
        synchronized (this) {
            result = event;
            toTell = new ArrayList<>(listeners);
        }
        for (ProgressListener listener : toTell) listener.progressChanged(event);
    }

    public void addProgressListener(ProgressListener listener) {
        ProgressEvent done;
        synchronized (this) {
            listeners.add(listener);
            done = result;
        }
        if (done != null) listener.progressChanged(done);
    }

    public void waitForCompletion() throws InterruptedException {
        thread.join();
    }
}
