package cfm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An executor whose tasks run in the order given and can all be cancelled, after which it keeps
 * taking new tasks.
 */
public class PersistentExecutor {

    private final Map<Thread, Runnable> running = new ConcurrentHashMap<Thread, Runnable>();
    private final ThreadPoolExecutor pool;

    public PersistentExecutor(int coreThreads, int maxThreads, int keepAliveSeconds, ThreadFactory factory) {
        pool = new ThreadPoolExecutor(coreThreads, maxThreads, keepAliveSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                running.put(t, r);
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                running.remove(Thread.currentThread());
            }
        };
    }

    /** One thread, so tasks run one after another. */
    public PersistentExecutor(ThreadFactory factory) {
        this(1, 1, 5, factory);
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    /**
     * Drops the queued tasks and interrupts the running ones; a task that is a Future is
     * cancelled too.
     *
     * @return the tasks that were queued or running
     */
    public List<Runnable> cancelAll() {
        List<Runnable> result = new ArrayList<Runnable>();
        pool.getQueue().drainTo(result);
        for (Runnable r : result) {
            if (r instanceof Future) {
                ((Future<?>) r).cancel(false);
            }
        }
        for (Map.Entry<Thread, Runnable> entry : running.entrySet()) {
            Runnable r = entry.getValue();
            result.add(r);
            if (r instanceof Future) {
                ((Future<?>) r).cancel(true);
            } else {
                entry.getKey().interrupt();
            }
        }
        return result;
    }

    /** Stops the threads for good. */
    public void terminate() {
        pool.shutdownNow();
    }
}
