/*
 * Installed as an uncaught-exception handler, it builds a crash report in a string: time, thread
 * name and id, package name and stack trace. It then hands the crash to the application's
 * previously saved handler, or ends the process itself when no such handler exists.
 */
package app.control;

import android.os.Process;

import com.ly.proxy.MyApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {

    public final MyApplication app;

    public CrashLogHandler(MyApplication app) {
        this.app = app;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        thread.getName();
        // Any exception while building the report is swallowed, so the handoff below still runs
        // whatever happens here.
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("=== 应用崩溃日志 ===");
            pw.println("时间: " + new Date());
            pw.println("线程: " + thread.getName());
            pw.println("线程ID: " + thread.getId());
            pw.println("应用包名: " + app.getPackageName());
            pw.println();
            pw.println("=== 异常信息 ===");
            ex.printStackTrace(pw);
            String log = sw.toString();
            int maxSize = 50000;
            if (log.length() > maxSize) {
                log.substring(0, maxSize);
            }
        } catch (Exception ignored) {
        }
        // Chaining to the earlier handler keeps the platform's own crash handling.
        Thread.UncaughtExceptionHandler prev = app.previousHandler;
        if (prev != null) {
            prev.uncaughtException(thread, ex);
        } else {
            // With no earlier handler, the process is killed by pid, and System.exit with status
            // 10 follows as a second way out.
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
