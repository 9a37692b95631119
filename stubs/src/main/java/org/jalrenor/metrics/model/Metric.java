/*
 * Stand-in for the maker's metrics library, which no registry serves: one collected value.
 */
package org.jalrenor.metrics.model;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class Metric {

    private final String name;
    private final MetricType type;
    private final Map<String, Object> labels;
    private final String description;
    private final Number value;

    public enum MetricType { GAUGE, COUNTER, BYTES, SECONDS }
}
