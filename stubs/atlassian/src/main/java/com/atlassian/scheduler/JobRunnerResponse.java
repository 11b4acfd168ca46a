// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    private final boolean success;
    private final String message;

    private JobRunnerResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(false, message);
    }

    @Override
    public String toString() {
        return success ? "success" : "failed: " + message;
    }
}
