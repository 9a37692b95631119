/*
 * Stand-in for the maker's metrics library, which no registry serves: a source of metrics.
 */
package org.jalrenor.metrics.model;

import java.util.List;

public interface MetricProvider {

    String getName();

    String getDescription();

    long getRefreshIntervalMillis();

    List<Metric> collect();

    ReportType getReportType();

    long getLastUpdatedMillis();

    enum ReportType { CONTINUOUS }
}
