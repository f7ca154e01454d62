/*
 * Creates a plain thread named cloud-rule-wait for each task passed in.
 */
package app.control;

import java.util.concurrent.ThreadFactory;

public final class CloudRuleThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "cloud-rule-wait");
    }
}
