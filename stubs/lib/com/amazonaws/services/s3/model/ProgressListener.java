// Stand-in for the AWS SDK's progress listener.
package com.amazonaws.services.s3.model;

public interface ProgressListener {
    void progressChanged(ProgressEvent event);
}
