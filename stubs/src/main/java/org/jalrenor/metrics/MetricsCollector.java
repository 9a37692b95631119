/*
 * Stand-in for the maker's metrics library, which no registry serves: collects the providers and
 * writes their metrics as OpenMetrics text.
 */
package org.jalrenor.metrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.slf4j.Logger;

public class MetricsCollector {

    private final List<MetricProvider> providers;
    private final Logger eventsLogger;

    MetricsCollector(List<MetricProvider> providers, Logger eventsLogger) {
        this.providers = providers;
        this.eventsLogger = eventsLogger;
    }

    /**
     * @param applicationMetricsOnly true leaves out the system providers (names starting "sys_")
     */
    public String openMetricsCollect(boolean applicationMetricsOnly) {
        // Family name to its lines, so that the samples of one family stand together.
        Map<String, List<String>> families = new LinkedHashMap<>();
        for (MetricProvider provider : providers) {
            if (applicationMetricsOnly && provider.getName().startsWith("sys_")) {
                continue;
            }
            List<Metric> metrics;
            try {
                metrics = provider.collect();
            } catch (RuntimeException e) {
                eventsLogger.warn("Metric provider {} failed: {}", provider.getName(), e.getMessage(), e);
                continue;
            }
            for (Metric metric : metrics) {
                String family = provider.getName() + "_" + metric.getName();
                boolean counter = metric.getType() == Metric.MetricType.COUNTER;
                families.computeIfAbsent(family, f -> new ArrayList<>(List.of(
                                "# TYPE " + f + (counter ? " counter" : " gauge"),
                                "# HELP " + f + " " + metric.getDescription())))
                        .add(family + (counter ? "_total" : "") + labels(metric.getLabels()) + " " + metric.getValue());
            }
        }
        StringBuilder text = new StringBuilder();
        families.values().forEach(lines -> lines.forEach(line -> text.append(line).append('\n')));
        return text.append("# EOF\n").toString();
    }

    private static String labels(Map<String, Object> labels) {
        return labels.isEmpty() ? "" : labels.entrySet().stream()
                .map(e -> e.getKey() + "=\"" + String.valueOf(e.getValue()).replace("\\", "\\\\")
                        .replace("\"", "\\\"").replace("\n", "\\n") + "\"")
                .collect(Collectors.joining(",", "{", "}"));
    }
}
