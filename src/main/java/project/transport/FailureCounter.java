package project.transport;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the failed transmissions of a transport; uploads fail on their own thread.
 */
public class FailureCounter {
    private final AtomicInteger failures = new AtomicInteger();

    public void failed() {
        failures.incrementAndGet();
    }

    public int getFailures() {
        return failures.get();
    }
}
