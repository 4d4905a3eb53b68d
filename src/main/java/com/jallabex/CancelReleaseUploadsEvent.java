package com.jallabex;

import java.util.Map;

/** Posted on EventBus.getDefault() to cancel a submission's release uploads; cancelData holds "submissionId". */
public class CancelReleaseUploadsEvent {
    public Map<String, String> cancelData;

    public CancelReleaseUploadsEvent(Map<String, String> cancelData) {
        this.cancelData = cancelData;
    }
}
