/*
 * Stand-in for the maker's storage library, which no registry serves: one SQL text with how often
 * it ran and its total time in milliseconds.
 */
package org.jalrenor.storage.metric;

import lombok.Value;

@Value
public class MetricSqlQuery implements Comparable<MetricSqlQuery> {

    String sql;
    long count;
    long totalTime;

    /**
     * More total time first, then by SQL text.
     */
    @Override
    public int compareTo(MetricSqlQuery other) {
        int byTime = Long.compare(other.totalTime, totalTime);
        return byTime != 0 ? byTime : sql.compareTo(other.sql);
    }
}
