package com.evvelia.atlas.common.job;

/**
 * State of the sync job. A run goes STARTED, SCANNING, POST_PROCESSING and ends COMPLETED (full
 * scan), INCREMENTAL_COMPLETED or FAILED. An abort sets CANCELLED; the job then moves to ROLLBACK
 * and ends ABORTED.
 */
public enum JobStatus {
    NOT_STARTED,
    STARTED,
    SCANNING,
    POST_PROCESSING,
    COMPLETED,
    INCREMENTAL_COMPLETED,
    CANCELLED,
    ROLLBACK,
    ABORTED,
    FAILED;

    /**
     * True while a run is under way, including one being cancelled.
     */
    public boolean isRunning() {
        return this == STARTED || this == SCANNING || this == POST_PROCESSING || this == CANCELLED || this == ROLLBACK;
    }
}
