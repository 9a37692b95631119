/*
 * Stand-in for the maker's metrics library, which no registry serves: starts background
 * collection over the providers that are not excluded.
 */
package org.jalrenor.metrics;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jalrenor.metrics.model.MetricProvider;
import org.slf4j.Logger;

public class MetricsHelper {

    private final List<MetricProvider> providers;

    public MetricsHelper(List<MetricProvider> providers, List<String> excluded) {
        this.providers = providers.stream().filter(p -> !excluded.contains(p.getName())).collect(Collectors.toList());
    }

    /**
     * Schedules a round every intervalSecs seconds that writes all metrics to metricsLogger.
     */
    public MetricsCollector start(Logger metricsLogger, Logger eventsLogger, long intervalSecs,
                                  ScheduledExecutorService executor) {
        MetricsCollector collector = new MetricsCollector(providers, eventsLogger);
        executor.scheduleAtFixedRate(() -> metricsLogger.info(collector.openMetricsCollect(false)),
                intervalSecs, intervalSecs, TimeUnit.SECONDS);
        return collector;
    }
}
