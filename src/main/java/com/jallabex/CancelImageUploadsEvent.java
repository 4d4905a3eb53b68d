package com.jallabex;

import java.util.Map;

/** Posted on EventBus.getDefault() to cancel a submission's image uploads; cancelData holds "submissionId". */
public class CancelImageUploadsEvent {
    public Map<String, String> cancelData;

    public CancelImageUploadsEvent(Map<String, String> cancelData) {
        this.cancelData = cancelData;
    }
}
