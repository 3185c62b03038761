package com.ixravio.careaware.ibus.core.concurrent;

import java.util.concurrent.ExecutorService;

/**
 * The Factory with which an instance of the {@link IBusExecutorServiceMetrics} is created. The
 * {@link IBusExecutorServiceMetricsFactory#EXECUTOR_SERVICE_METRICS_FACTORY_NAME} is the name of a concrete implementation of this class that will be used to get
 * metrics for executor services as well as report their current statuses.
 */
public interface IBusExecutorServiceMetricsFactory
{

    /**
     * The name ScalingThreadPoolExecutor looks up through ObjectLoader.DEFAULT.lookupByName. If
     * nothing is bound to it, pools run without metrics.
     */
    public static final String EXECUTOR_SERVICE_METRICS_FACTORY_NAME = "ExecutorServiceMetricsFactory";

    /**
     * Creates an instance of the configured {@link IBusExecutorServiceMetrics} used to get metrics for executor services as well as report their current statuses.
     * 
     * @param exeutorService
     *            - The executor service that will be wrapped
     * @param executorServiceName
     *            - The name of the executor service that will be used as a tag
     * @return An instance of {@link IBusExecutorServiceMetrics}
     */
    public IBusExecutorServiceMetrics newInstance(ExecutorService exeutorService, String executorServiceName);
}
