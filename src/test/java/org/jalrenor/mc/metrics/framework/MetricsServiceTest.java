/*
 * Tests MetricsService without a server, checking the on/off switch, provider exclusion, an
 * interval that is not a number, and the absence of database metrics. Each test starts its own
 * service from a few settings through the started helper.
 */
package org.jalrenor.mc.metrics.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;
import org.jalrenor.mc.environment.NodeProperties;
import org.junit.jupiter.api.Test;

class MetricsServiceTest {

    /**
     * Starts a service over a DataSource that wraps neither a Hikari pool nor a MetricsDataSource.
     */
    private static MetricsService started(String... settings) {
        Properties properties = new Properties();
        // Settings come as key, value pairs. An odd count makes settings[i + 1] run past the end;
        // for example, three strings fail at index 3.
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        // A bare H2 JdbcDataSource with no URL is enough here, because none of these tests expects
        // database metrics.
        MetricsService service = new MetricsService(new JdbcDataSource(), new NodeProperties(properties));
        service.init();
        return service;
    }

    @Test
    void switchedOffGivesNoTextAndDoesNotRun() {
        MetricsService service = started("mc.metrics.enabled", "false");
        assertFalse(service.isMetricServiceRunning());
        // When switched off, the text is fully empty, without even the closing # EOF line.
        assertEquals("", service.getOpenMetrics(false));
    }

    @Test
    void excludedProviderIsLeftOut() {
        String text = started("mc.metrics.enabled", "true", "mc.metrics.exclude", "jfmc_runtime_heap")
                .getOpenMetrics(false);
        assertFalse(text.contains("jfmc_runtime_heap"), text);
        assertTrue(text.contains("sys_disk"), text);
    }

    @Test
    void intervalThatIsNotANumberStillStarts() {
        // An interval of "soon", which is not a number, must not keep the service from running.
        assertTrue(started("mc.metrics.enabled", "true", "mc.metrics.intervalSecs", "soon").isMetricServiceRunning());
    }

    @Test
    void dataSourceWithoutPoolOrMetricsGivesNoDatabaseMetrics() {
        String text = started("mc.metrics.enabled", "true").getOpenMetrics(true);
        assertFalse(text.contains("jfmc_db_connections") || text.contains("jfmc_slow_queries"), text);
        assertTrue(text.contains("jfmc_runtime_heap"), text);
    }
}
