// Stand-in for FFmpegKit's session: the result of one ffmpeg run.
package com.arthenica.ffmpegkit;

public final class FFmpegSession {
    private final String command;
    private ReturnCode returnCode;
    private String output = "";
    private String failStackTrace;
    private SessionState state = SessionState.CREATED;

    FFmpegSession(String command) {
        this.command = command;
    }

    void complete(ReturnCode returnCode, String output, String failStackTrace) {
        this.returnCode = returnCode;
        this.output = output;
        this.failStackTrace = failStackTrace;
        // This stub never passes through RUNNING, unlike FFmpegKit's sessions, which report that
        // state while executing.
        this.state = failStackTrace == null ? SessionState.COMPLETED : SessionState.FAILED;
    }

    public String getCommand() {
        return command;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        return output;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }

    public SessionState getState() {
        return state;
    }
}
