// Stand-in for the AWS SDK's canned ACL names.
package com.amazonaws.services.s3.model;

public enum CannedAccessControlList {
    PublicRead
}
