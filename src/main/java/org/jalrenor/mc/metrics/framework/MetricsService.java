/*
 * Reads node properties to decide whether metrics run, then builds the provider list and hands it
 * to MetricsHelper. The list is the predefined providers plus three local ones over the shared
 * DataSource, and MetricsHelper also gets a list of excluded names and an interval in seconds.
 * MetricsHelper starts collection on a one-thread scheduler and returns the collector that
 * getOpenMetrics reads. init must run before getOpenMetrics when the enabled property is true, and
 * destroy shuts the scheduler down and clears the running flag.
 */
package org.jalrenor.mc.metrics.framework;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.metrics.framework.providers.DatabaseConnectionMetricsProvider;
import org.jalrenor.mc.metrics.framework.providers.RuntimeMemoryMetricsProvider;
import org.jalrenor.mc.metrics.framework.providers.SlowQueriesMetricsProvider;
import org.jalrenor.metrics.MetricsCollector;
import org.jalrenor.metrics.MetricsHelper;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.metrics.model.Providers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * The Metrics Service class.
 */
@Slf4j
public class MetricsService {

    private static final Logger metricsLogger = LoggerFactory.getLogger("METRICS");
    private static final Logger metricEventsLogger = LoggerFactory.getLogger("METRICS_EVENTS");
    /**
     * Assigned only by init on the enabled path, so it stays null when metrics are disabled.
     */
    private MetricsCollector metricsCollector;
    private final DataSource dataSource;
    private final NodeProperties nodeProperties;
    private boolean metricServiceRunning;
    /**
     * Created only on the enabled path of init, which is why destroy checks it for null.
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Constructor.
     *
     * @param dataSource The configured {@link DataSource}
     */
    public MetricsService(DataSource dataSource, NodeProperties nodeProperties) {
        this.dataSource = dataSource;
        this.nodeProperties = nodeProperties;
    }

    /**
     * Initializes the metric service.
     */
    public void init() {
        // The configured comma-separated names always get EXCLUDED_METRICS appended: "a,b" becomes
        // "a,b,sys_memory,sys_cpu", and a null or empty value becomes "sys_memory,sys_cpu".
        String excludedProvidersStr = nodeProperties.getValue("mc.metrics.exclude");
        excludedProvidersStr = (excludedProvidersStr == null || excludedProvidersStr.isEmpty())
                ? EXCLUDED_METRICS : excludedProvidersStr + "," + EXCLUDED_METRICS;
        // Boolean.parseBoolean gives true only for "true", ignoring case, so a missing property
        // leaves metrics disabled.
        if (!isMetricsEnabled()) {
            log.info(MarkerFactory.getMarker("AUDIT"), "Metrics Framework Service is disabled");
            return;
        }
        log.info("Metrics Framework Service is enabled");
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Long.parseLong also throws NumberFormatException on a null string, so a missing or
        // non-numeric property keeps the 60-second default.
        long interval = 60; //seconds
        try {
            interval = Long.parseLong(nodeProperties.getValue("mc.metrics.intervalSecs"));
        } catch (NumberFormatException e) {
            log.warn(MarkerFactory.getMarker("AUDIT"),
                "Metrics interval configuration is not a number, hence using defaults 60 seconds as the interval");
            log.debug(MarkerFactory.getMarker("AUDIT"),
                "Exception occurred while reading metrics interval configuration,"
                    + " hence using defaults 60 seconds as the interval", e);
        }
        // addMetrics appends to this same list in place, so the three local providers are included
        // in what MetricsHelper receives.
        List<MetricProvider> metricProviders = Providers.getPredefinedProviders("product.home");
        addMetrics(metricProviders);
        // Entries are not trimmed, so "a, b" yields "a" and " b".
        List<String> excludedProvidersList = Stream.of(excludedProvidersStr.split(",")).collect(Collectors.toList());
        MetricsHelper metricsHelper = new MetricsHelper(metricProviders, excludedProvidersList);
        metricsCollector = metricsHelper.start(metricsLogger, metricEventsLogger, interval, scheduledExecutorService);
        metricServiceRunning = true;
        log.info(MarkerFactory.getMarker("AUDIT"), "Metric Framework service is started and is running in background...");
    }

    /**
     * All three local providers are built over the same DataSource passed to the constructor.
     */
    private void addMetrics(List<MetricProvider> metricProviders) {
        metricProviders.add(new DatabaseConnectionMetricsProvider(dataSource));
        metricProviders.add(new SlowQueriesMetricsProvider(dataSource));
        metricProviders.add(new RuntimeMemoryMetricsProvider());
    }

    private boolean isMetricsEnabled(){
        return Boolean.parseBoolean(nodeProperties.getValue("mc.metrics.enabled"));
    }

    /**
     * Provider names excluded on every run, whatever the exclude property holds.
     */
    private static final String EXCLUDED_METRICS = "sys_memory,sys_cpu";

    public boolean isMetricServiceRunning() {
        return metricServiceRunning;
    }

    /**
     * Can be called even if init returned early on the disabled path, because the scheduler is
     * then null and only the flag is reset.
     */
    public void destroy() {
        if (null != scheduledExecutorService) {
            scheduledExecutorService.shutdown();
        }
        metricServiceRunning = false;
        log.info("Stopped metric service.");
    }

    public String getOpenMetrics(boolean applicationMetricsOnly) {
        // Returns an empty string when the enabled property is not true; otherwise it delegates to
        // the collector that init created.
        return isMetricsEnabled() ? metricsCollector.openMetricsCollect(applicationMetricsOnly) : "";
    }
}
