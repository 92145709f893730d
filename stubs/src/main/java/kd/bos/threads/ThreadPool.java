// Stand-in for the host platform: a named thread pool whose tasks run with the submitter's RequestContext.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ThreadPoolExecutor executor;

    /**
     * Starts a new thread per task until maxSize threads exist (a task never waits while the pool can
     * still grow); beyond that tasks wait in an unbounded queue, so none is rejected. Idle threads end
     * after a few seconds.
     */
    ThreadPool(String name, int coreSize, int maxSize) {
        int size = Math.max(1, Math.max(coreSize, maxSize));
        AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(size, size, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                r -> new Thread(r, name + "-" + count.incrementAndGet()));
        executor.allowCoreThreadTimeOut(true);
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext rc = RequestContext.get();
        return executor.submit(() -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(rc);
            try {
                return task.call();
            } finally {
                RequestContext.set(before);
            }
        });
    }

    public void execute(Runnable task) {
        submit(() -> {
            task.run();
            return null;
        });
    }

    /** Takes no new tasks; running and queued tasks still finish. */
    public void close() {
        executor.shutdown();
    }

    /** Interrupts the running tasks and drops the queued ones. */
    public void shutdownNow() {
        executor.shutdownNow();
    }
}
