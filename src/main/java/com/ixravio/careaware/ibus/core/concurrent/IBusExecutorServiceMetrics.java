package com.ixravio.careaware.ibus.core.concurrent;

import java.util.concurrent.ExecutorService;

/**
 * Per-executor metrics handle. ScalingThreadPoolExecutor calls bindToRegistryAndAddTimer once when
 * it is built, and passes every task through wrapWithTimer.
 */
public interface IBusExecutorServiceMetrics
{
    /**
     * Setup monitoring, potentially by creating a timer.
     * 
     * @return The passed in service as an {@link ExecutorService} (in case of wrapping).
     */
    public ExecutorService monitor();

    /**
     * Registers the {@link ExecutorService} with the registry as well as adds a new timer used to measure the amount of time it takes for tasks to be submitted
     * and complete
     */
    public void bindToRegistryAndAddTimer();

    /**
     * Returns a runnable that has been decorated to include a timer. NOOP if there is no timer decorating this {@link IBusExecutorServiceMetrics}.
     */
    public Runnable wrapWithTimer(Runnable runnable);

}
