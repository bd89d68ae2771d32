package com.soldavio.ffmpeg;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs an external process (the ffmpeg video conversion) on the thread that runs it: hands the
 * process's stdout and stderr to the listener, waits for the end and reports the exit code. A
 * process that cannot be started, or an interrupted wait, reports a non-zero code.
 */
public class ProcessRunnable implements Runnable {

    private static final String TAG = ProcessRunnable.class.getSimpleName();
    public static final int EXIT_CODE_START_FAILED = -1;

    public interface ProcessListener {
        void stdOut(InputStream stream);

        void stdErr(InputStream stream);

        void onExit(int exitCode);
    }

    private final ProcessBuilder processBuilder;
    private ProcessListener listener;

    public ProcessRunnable(ProcessBuilder processBuilder) {
        this.processBuilder = processBuilder;
    }

    public void setProcessListener(ProcessListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        int exitCode;
        try {
            Process process = processBuilder.start();
            if (listener != null) {
                listener.stdOut(process.getInputStream());
                listener.stdErr(process.getErrorStream());
            }
            try {
                exitCode = process.waitFor();
            } catch (InterruptedException e) {
                process.destroy();
                Thread.currentThread().interrupt();
                exitCode = EXIT_CODE_START_FAILED;
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot start " + processBuilder.command(), e);
            exitCode = EXIT_CODE_START_FAILED;
        }
        if (listener != null) {
            listener.onExit(exitCode);
        }
    }
}
