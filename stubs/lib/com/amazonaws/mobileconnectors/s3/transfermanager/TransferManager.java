// Stand-in for the AWS SDK's TransferManager: PUTs the file to the S3 stand-in named by system property aws.s3.endpoint.
package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.s3.model.PutObjectRequest;

public class TransferManager {
    public TransferManager(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public Upload upload(PutObjectRequest request) {
        String endpoint = System.getProperty("aws.s3.endpoint", "https://s3.amazonaws.com");
        return new Upload(endpoint + "/" + request.getBucketName() + "/" + request.getKey(), request.getFile());
    }

    /** Each upload runs on its own thread, so there is no pool to stop. */
    public void shutdownNow() {
    }
}
