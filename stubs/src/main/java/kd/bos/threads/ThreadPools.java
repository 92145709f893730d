// Stand-in for the host platform: creates thread pools and runs one-off tasks.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name, coreSize, maxSize);
    }

    /** Runs the task on the calling thread; like an asynchronous task, a failure is logged, not thrown. */
    public static void executeOnce(String taskName, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | Error e) {
            LOG.error("executeOnce {} failed", taskName, e);
        }
    }
}
