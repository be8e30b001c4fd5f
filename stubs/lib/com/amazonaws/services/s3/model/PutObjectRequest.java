// Stand-in for the AWS SDK's S3 upload request: bucket, key and file.
package com.amazonaws.services.s3.model;

import java.io.File;

/**
 * The canned ACL is stored but never read, so uploads get none, unlike the AWS SDK.
 */
public class PutObjectRequest {
    private final String bucketName;
    private final String key;
    private final File file;
    private CannedAccessControlList cannedAcl;

    public PutObjectRequest(String bucketName, String key, File file) {
        this.bucketName = bucketName;
        this.key = key;
        this.file = file;
    }

    public void setCannedAcl(CannedAccessControlList cannedAcl) {
        this.cannedAcl = cannedAcl;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public File getFile() {
        return file;
    }
}
