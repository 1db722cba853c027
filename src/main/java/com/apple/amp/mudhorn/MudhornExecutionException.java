/*
 * Checked exception for a failed executable run, carrying its exit code (-1 when the process never
 * started) and its joined error output.
 */
package com.apple.amp.mudhorn;

public class MudhornExecutionException extends Exception{
    private final int exitCode;
    private final String errOut;

    public MudhornExecutionException(int exitCode, String errOut) {
        this.exitCode = exitCode;
        this.errOut = errOut;
    }

    @Override
    public String getMessage(){
        // The message is built from both fields, since the constructor passes no message to
        // Exception.
        return String.format("Failed to run mudhorn, exit code: %d err out: %s",exitCode,errOut);
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getErrOut() {
        return errOut;
    }
}
