/*
 * Stand-in for the maker's metrics library, which no registry serves: its system providers, whose
 * names start with "sys_". Each reads its values afresh at every collect().
 */
package org.jalrenor.metrics.model;

import static org.jalrenor.metrics.model.Metric.MetricType.BYTES;
import static org.jalrenor.metrics.model.Metric.MetricType.GAUGE;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class Providers {

    private Providers() {
    }

    /**
     * @param homeProperty the system property naming the folder whose disk space sys_disk reports
     * @return a new, modifiable list of the system providers
     */
    public static List<MetricProvider> getPredefinedProviders(String homeProperty) {
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        List<MetricProvider> providers = new ArrayList<>();
        providers.add(new SystemProvider("sys_memory", "System Memory", () -> List.of(
                metric("free", BYTES, "Free Physical Memory", os.getFreeMemorySize()),
                metric("total", BYTES, "Total Physical Memory", os.getTotalMemorySize()))));
        providers.add(new SystemProvider("sys_cpu", "System CPU", () -> List.of(
                metric("processors", GAUGE, "Available Processors", os.getAvailableProcessors()),
                metric("load_average", GAUGE, "System Load Average", os.getSystemLoadAverage()))));
        providers.add(new SystemProvider("sys_disk", "System Disk", () -> {
            File home = new File(System.getProperty(homeProperty, "."));
            return List.of(metric("usable", BYTES, "Usable Disk Space", home.getUsableSpace()),
                    metric("total", BYTES, "Total Disk Space", home.getTotalSpace()));
        }));
        return providers;
    }

    private static Metric metric(String name, Metric.MetricType type, String description, Number value) {
        return Metric.builder().name(name).type(type).labels(Map.of()).description(description).value(value).build();
    }

    private record SystemProvider(String name, String description, Supplier<List<Metric>> values)
            implements MetricProvider {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public long getRefreshIntervalMillis() {
            return 60_000;
        }

        @Override
        public List<Metric> collect() {
            return values.get();
        }

        @Override
        public ReportType getReportType() {
            return ReportType.CONTINUOUS;
        }

        @Override
        public long getLastUpdatedMillis() {
            return 0;
        }
    }
}
