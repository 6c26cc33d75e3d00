/*
 * Captures the device log into a rotating file by running logcat as a child process. The process
 * is held in the static sLogProcess, so createLogProcess does nothing while that field is set.
 * createLogProcess starts logcat writing into the app's external "log" folder and hands the
 * process to a LogRunnable thread, which drains its output until it exits. When logcat exits, the
 * timer is enabled and no termination was requested, the thread schedules a repeating task that
 * relaunches logcat. terminateProcess stops the timer, sets sTerminated and destroys the running
 * process; these static flags are shared by the caller's thread, the reader thread and the timer
 * thread.
 */
package com.velvivex.itofoolibrary.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class LogProcess {

    private static final String TAG = "LogProcess";

    private static Timer sLoopTimer;
    private static boolean sEnableTimer;
    private static boolean sTerminated = false;
    private static Process sLogProcess;

    public static void createLogProcess(Context context, String fileName) {
        if (null == sLogProcess) {
            try {
                File dir = context.getExternalFilesDir("log");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File logFile = new File(dir.getPath(), fileName);
                String logPath = logFile.getPath();
                // logcat rotates the file after 5120 KB (-r) and keeps up to 5 rotated copies (-n)
                // besides the current file.
                String[] commandArgs =
                        new String[]{"logcat", "-n", "5", "-r", "5120", "-f", logPath};
                ProcessBuilder processBuilder = new ProcessBuilder(commandArgs);
                // Merging stderr into stdout leaves the reader thread one stream to drain, so the
                // child cannot stall on an unread error pipe.
                processBuilder.redirectErrorStream(true);
                sLogProcess = processBuilder.start();
                // The reader needs its own thread because readLine blocks for as long as logcat
                // runs.
                new Thread(new LogRunnable(sLogProcess, logPath)).start();

                Log.d(TAG, "start logcat: " + sLogProcess.toString());
            } catch (IOException e) {
                Log.d(TAG, "IOException Failed to start logcat: " + e.toString());
            } catch (Exception e) {
                Log.d(TAG, "Failed to start logcat: " + e.toString());
            }
        }
    }

    private static class LogRunnable implements Runnable {
        String filepath;
        Process p;

        public LogRunnable(Process p, String path) {
            this.p = p;
            filepath = path;
        }

        public void run() {
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                Log.d(TAG, "logcat thread run");
                isr = new InputStreamReader(p.getInputStream());
                br = new BufferedReader(isr);

                String readline = "";
                // readLine returns null once the process closes its output, for example after
                // destroy in terminateProcess.
                while (null != (readline = br.readLine())) {
                    System.out.println(readline);
                }
                p.waitFor();

                // sTerminated keeps the timer from being scheduled after terminateProcess.
                // Relaunching only happens if sEnableTimer is set.
                if (!sTerminated && sEnableTimer) {
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (sTerminated) {
                                return;
                            }

                            // Only one relaunched process runs at a time: while sLogProcess is
                            // set, each tick returns at once.
                            if (null != sLogProcess) {
                                // ignore.
                                return;
                            }

                            Log.d(TAG, "logcat timer run...");
                            try {
                                sLogProcess =
                                        Runtime.getRuntime()
                                                .exec("logcat -n 5 -r 5120 -f "
                                                        + filepath);
                                // Blocks the timer thread until this logcat exits. It then clears
                                // sLogProcess, so the next tick, at most 10 seconds later, starts
                                // a new one.
                                sLogProcess.waitFor();
                                sLogProcess = null;
                            } catch (IOException | InterruptedException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    };
                    sLoopTimer = new Timer();
                    // The first run is immediate, then one every 10000 ms.
                    sLoopTimer.schedule(timerTask, 0, 10000);
                }
                Log.d(TAG, "logcat thread exit");

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void terminateProcess() {
        // sEnableTimer is cleared first, so a reader thread that sees logcat exit after this point
        // will not schedule a new timer. purge then drops the cancelled tasks from the timer's
        // queue.
        sEnableTimer = false;

        if (null != sLoopTimer) {
            sLoopTimer.cancel();
            sLoopTimer.purge();
        }

        sTerminated = true;
        if (null != sLogProcess) {
            Log.d(TAG, "stop logcat: " + sLogProcess.toString());
            // destroy ends logcat, which closes its output and lets the reader thread leave its
            // loop. Clearing the field allows a later createLogProcess to start again.
            sLogProcess.destroy();
            sLogProcess = null;
        }
    }
}
