/*
 * Turns query statistics from a MetricsDataSource wrapper into two metrics per query: average
 * duration and execution count. Both metrics are labeled with the query's SQL flattened to one
 * line. getSlowQueriesList unwraps the DataSource on each collect. It returns an empty set when
 * there is no such wrapper or unwrapping throws, so collect then returns an empty list. Metrics
 * follow the iteration order of the set that topQueriesByTotalTime returns.
 */
package org.jalrenor.mc.metrics.framework.providers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.metric.MetricSqlQuery;
import org.jalrenor.storage.metric.MetricsDataSource;

@Slf4j
public class SlowQueriesMetricsProvider implements MetricProvider {

    /**
     * Kept as given and unwrapped again on each collect, so every call sees the current
     * statistics.
     */
    private DataSource dataSource;

    /**
     * Constructor
     *
     * @param dataSource The DataSource
     */
    public SlowQueriesMetricsProvider(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getName() {
        return "jfmc_slow_queries";
    }

    @Override
    public String getDescription() {
        return "JFMC Slow Queries";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        List<Metric> metrics = new ArrayList<>();
        SortedSet<MetricSqlQuery> queriesList = getSlowQueriesList();
        // Guards against topQueriesByTotalTime returning null, since getSlowQueriesList passes its
        // result through unchanged.
        if (null != queriesList) {
            queriesList.forEach(q -> {
                Map<String, Object> labels = new HashMap<>();
                // Strips leading whitespace from each SQL line and joins the lines with single
                // spaces: "SELECT *\n    FROM t" becomes "SELECT * FROM t". Both metrics for the
                // query share this same labels map.
                labels.put("query", q.getSql().lines().map(String::stripLeading)
                        .collect(Collectors.joining(" ")));
                long duration = q.getTotalTime();
                long count = q.getCount();
                try {
                    // Average per execution by integer division: a total time of 2500 over 3
                    // executions reports 833. The value is in whatever unit getTotalTime returns.
                    metrics.add(Metric.builder()
                            .name("duration")
                            .type(Metric.MetricType.SECONDS)
                            .labels(labels)
                            .description("Time taken for query ")
                            .value(duration / count)
                            .build());
                    metrics.add(Metric.builder()
                            .name("count")
                            .type(Metric.MetricType.COUNTER)
                            .labels(labels)
                            .description("Number of times query has been executed ")
                            .value(count)
                            .build());
                } catch (ArithmeticException e) {
                    // A count of 0 throws before the duration metric is added, so that query
                    // contributes neither metric, and the loop goes on with the next query.
                    log.warn("Arithmetic Exception: slow query duration: {}, slow query count: {}",
                            duration, count, e.getMessage(), e);
                }
            });
        }
        return metrics;
    }

    private SortedSet<MetricSqlQuery> getSlowQueriesList() {
        // Starts as an empty set, so when there is no wrapper or a SQLException occurs, collect
        // gets an empty set rather than null.
        SortedSet<MetricSqlQuery> queriesList = new TreeSet<>();
        log.trace("Collecting slow db query metrics for JFMC from MetricsDataSource..");
        try {
            if (dataSource.isWrapperFor(MetricsDataSource.class)) {
                // Replaces the empty default with the statistics of the unwrapped
                // MetricsDataSource.
                queriesList = dataSource.unwrap(MetricsDataSource.class).getMetrics().topQueriesByTotalTime();
            } else {
                log.debug("DataSource is not wrapper for Metrics Datasource");
            }
        } catch (SQLException e) {
            log.warn("Error using datasource : {}", e.getMessage(), e);
        }
        return queriesList;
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
