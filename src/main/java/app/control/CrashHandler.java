/*
 * Handles uncaught exceptions for a MyVpnService. It formats the time, thread name and stack trace
 * into a string, then schedules a delayed restart if the service's started flag is set. Finally it
 * passes the throwable to the service's previousHandler, or exits with status 1 when there is
 * none. The log and restart steps are wrapped, so a failure in either still reaches the final
 * hand-off.
 */
package app.control;

import android.content.Intent;
import android.os.Handler;

import com.ly.proxy.MyVpnService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /** 当前 VPN 服务实例的拥有者引用 */
    public final MyVpnService service;

    public CrashHandler(MyVpnService service) {
        this.service = service;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // 生成崩溃详情文本
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("时间: " + new Date());
            pw.println("线程: " + thread.getName());
            pw.println("异常信息:");
            throwable.printStackTrace(pw);
            
            String crashLog = sw.toString();
            // 如果日志过大，只保留前50000个字符
            if (crashLog.length() > 50000) {
                // Keeps the first 50000 characters: the time, the thread and the top of the trace.
                crashLog = crashLog.substring(0, 50000);
            }

        } catch (Exception e) {
            // 生成日志本身发生异常，忽略以正常退出
        }
        
        // 崩溃后尝试重新启动 VPN 服务
        try {
            if (service.started) {
                // 延迟重新启动，避免快速崩溃
                new Handler(service.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 尝试重新启动 VPN 服务
                            Intent restartIntent = new Intent(service.getApplicationContext(),
                                    MyVpnService.class);
                            service.startService(restartIntent);
                        } catch (Exception e) {
                            // 重新启动失败，忽略以避免崩溃
                        }
                    }
                }, 2000); // 延迟 2 秒
            }
        } catch (Exception e) {
            // 处理重新启动发生异常，忽略以避免崩溃
        }
        
        // 调用默认处理程序以执行标准崩溃处理
        if (service.previousHandler != null) {
            // Forwarding keeps the platform's crash handling; without a previous handler the
            // process is ended directly.
            service.previousHandler.uncaughtException(thread, throwable);
        } else {
            System.exit(1);
        }
    }
}
