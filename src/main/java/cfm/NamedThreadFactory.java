/*
 * Each thread's name is the prefix plus a count from 1, such as pool-1 then pool-2;
 * incrementAndGet keeps concurrent calls from getting the same number.
 */
package cfm;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after the factory and numbered, daemon or not.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean isDaemon;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name, boolean isDaemon) {
        this.name = name;
        this.isDaemon = isDaemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        thread.setDaemon(isDaemon);
        return thread;
    }
}
