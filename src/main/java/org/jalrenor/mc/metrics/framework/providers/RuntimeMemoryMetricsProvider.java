/*
 * Reports JVM memory and the processor count as four metrics from Runtime. Free memory is read
 * fresh on each collect. Processor count, total memory and max memory are read once when the
 * instance is created, so those three keep their creation-time values. Each call returns a new
 * list in a fixed order: free, max, total, processors.
 */
package org.jalrenor.mc.metrics.framework.providers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

@Slf4j
public class RuntimeMemoryMetricsProvider  implements MetricProvider {

    /**
     * Processor count, total memory and max memory are read once, at field initialization, from
     * this Runtime.
     */
    private Runtime runtime = Runtime.getRuntime();
    /**
     * Snapshot taken at construction; collect reuses this value rather than asking Runtime again.
     */
    private int availableProcessors = runtime.availableProcessors();
    /**
     * totalMemory can grow as the heap expands, but this field keeps the value from construction
     * time.
     */
    private long totalMemory = runtime.totalMemory();
    private long maxMemory = runtime.maxMemory();

    @Override
    public String getName() {
        return "jfmc_runtime_heap";
    }

    @Override
    public String getDescription() {
        return "JFMC Runtime Heap Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // The only value read live from Runtime on each collect.
        metrics.add(Metric.builder()
                .name("freememory")
                .type(Metric.MetricType.BYTES)
                .labels(new HashMap<>())
                .description("Free Memory")
                .value(runtime.freeMemory())
                .build());
        metrics.add(Metric.builder()
                .name("maxmemory")
                .type(Metric.MetricType.BYTES)
                .labels(new HashMap<>())
                .description("Max Memory")
                .value(maxMemory)
                .build());
        metrics.add(Metric.builder()
                .name("totalmemory")
                .type(Metric.MetricType.BYTES)
                .labels(new HashMap<>())
                .description("Total Memory")
                .value(totalMemory)
                .build());
        // Processor count is a GAUGE, unlike the three memory values, which are BYTES.
        metrics.add(Metric.builder()
                .name("processors")
                .type(Metric.MetricType.GAUGE)
                .labels(new HashMap<>())
                .description("Available Processors")
                .value(availableProcessors)
                .build());
        return metrics;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        // Always returns 0, whatever collect has produced.
        return 0;
    }
}
