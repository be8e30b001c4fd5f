// Stand-in for the AWS SDK's progress event; code 4 means the transfer completed.
package com.amazonaws.services.s3.model;

public class ProgressEvent {
    public static final int COMPLETED_EVENT_CODE = 4;
    public static final int FAILED_EVENT_CODE = 8;

    private final int eventCode;

    public ProgressEvent(int eventCode) {
        this.eventCode = eventCode;
    }

    public int getEventCode() {
        return eventCode;
    }
}
