/*
 * Reports the sizing of a Hikari connection pool as two gauges: maximum pool size and minimum idle
 * connections. The constructor unwraps the DataSource once and reads both settings at that moment.
 * collect then returns those same two values on each call. When the DataSource does not wrap a
 * HikariDataSource, or unwrapping throws, collect returns an empty list.
 */
package org.jalrenor.mc.metrics.framework.providers;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

@Slf4j
public class DatabaseConnectionMetricsProvider implements MetricProvider {

    /**
     * Stays null when the DataSource is not a Hikari pool or unwrapping fails, and collect uses
     * that null as its signal to report nothing.
     */
    private HikariDataSource hikariDataSource;
    /**
     * Read once in the constructor, so later pool configuration changes are not reflected in
     * collect.
     */
    private int maxPoolSize;
    private int minIdle;

    /**
     * Constructor
     *
     * @param dataSource The DataSource
     */
    public DatabaseConnectionMetricsProvider(DataSource dataSource) {
        try {
            // Uses java.sql.Wrapper to check whether the DataSource, possibly a proxy, wraps a
            // HikariDataSource.
            if (dataSource.isWrapperFor(HikariDataSource.class)) {
                hikariDataSource = dataSource.unwrap(HikariDataSource.class);
                maxPoolSize = hikariDataSource.getHikariConfigMXBean().getMaximumPoolSize();
                minIdle = hikariDataSource.getHikariConfigMXBean().getMinimumIdle();
            } else {
                log.debug("Database source is not HikariDataSource. Hence metrics won't be collected");
            }
        } catch (SQLException e) {
            // If unwrap throws, hikariDataSource stays null, and the provider reports an empty
            // list instead of failing construction.
            log.warn("Unable to gather Database Connection Metrics {}", e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return "jfmc_db_connections";
    }

    @Override
    public String getDescription() {
        return "JFMC Database Connection Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        // Both gauges are reported together, or neither is.
        if (hikariDataSource != null) {
            metrics.add(Metric.builder()
                    .name("max_pool_size")
                    .type(Metric.MetricType.GAUGE)
                    .labels(new HashMap<>())
                    .description("Max Pool Size")
                    .value(maxPoolSize)
                    .build());
            metrics.add(Metric.builder()
                    .name("min_idle")
                    .type(Metric.MetricType.GAUGE)
                    .labels(new HashMap<>())
                    .description("Min Idle Connections")
                    .value(minIdle)
                    .build());
        }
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
