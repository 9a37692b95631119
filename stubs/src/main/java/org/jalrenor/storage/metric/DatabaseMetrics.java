/*
 * Stand-in for the maker's storage library, which no registry serves: the times of the SQL run
 * through a MetricsDataSource.
 */
package org.jalrenor.storage.metric;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DatabaseMetrics {

    /** SQL text to {count, total milliseconds}. */
    private final Map<String, long[]> queries = new ConcurrentHashMap<>();

    void record(String sql, long millis) {
        queries.merge(sql, new long[] {1, millis}, (a, b) -> new long[] {a[0] + b[0], a[1] + b[1]});
    }

    /**
     * @return the ten queries with the most total time
     */
    public SortedSet<MetricSqlQuery> topQueriesByTotalTime() {
        return queries.entrySet().stream()
                .map(e -> new MetricSqlQuery(e.getKey(), e.getValue()[0], e.getValue()[1]))
                .sorted().limit(10).collect(Collectors.toCollection(TreeSet::new));
    }
}
