/*
 * End-to-end tests that start the program through Main.start over an in-memory H2 pool wrapped in
 * a MetricsDataSource, then scrape /internal/v1/metrics and /internal/v1/metrics/application over
 * HTTP. The server, pool and settings are shared by all tests. start builds them once and runs
 * QUERY twice so that slow-query metrics exist, and stop closes them. Requests carry HTTP Basic
 * credentials built by get, and the last test checks that MetricsResource.destroy stops the
 * service it started.
 */
package org.jalrenor.mc.metrics.framework.api.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.ws.rs.ForbiddenException;

import java.io.FileReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.jalrenor.mc.Main;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.metrics.framework.MetricsService;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.storage.metric.MetricsDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * The program served over an H2 pool, with the shipped settings on a free port.
 */
class MetricsResourceTest {

    /**
     * The newline and indentation let the slow-query assertion check that the label carries this
     * SQL with its whitespace run collapsed to one space.
     */
    private static final String QUERY = "SELECT X\n    FROM SYSTEM_RANGE(1, 2)";
    private static NodeProperties nodeProperties;
    private static HikariDataSource pool;
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader("node.properties")) {
            properties.load(reader);
        }
        // Port 0 lets the system pick a free port, and get reads the real one from
        // server.getAddress().
        properties.setProperty("mc.http.address", "http://localhost:0/");
        nodeProperties = new NodeProperties(properties);
        pool = new HikariDataSource();
        pool.setJdbcUrl("jdbc:h2:mem:metrics");
        // These pool sizes are the values the scrape must report as
        // jfmc_db_connections_max_pool_size 4 and jfmc_db_connections_min_idle 1.
        pool.setMaximumPoolSize(4);
        pool.setMinimumIdle(1);
        MetricsDataSource dataSource = new MetricsDataSource(pool);
        server = Main.start(nodeProperties, dataSource);
        // The queries run through the same MetricsDataSource the server was given, so their times
        // reach the metrics it reports. One plain execute and one prepared executeQuery give the
        // count of 2 checked later.
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement();
             PreparedStatement prepared = connection.prepareStatement(QUERY)) {
            statement.execute(QUERY);
            prepared.executeQuery();
        }
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        pool.close();
    }

    private static HttpResponse<String> get(String path, String credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(
                "http://localhost:" + server.getAddress().getPort() + "/internal/v1/metrics" + path));
        if (credentials != null) {
            // Basic credentials are user:password in Base64. With null no header is sent at all,
            // which the refusal test relies on.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void allMetricsForTheServiceAdmin() throws Exception {
        // Expects the shipped settings to name admin, with password admin, as the service admin.
        HttpResponse<String> response = get("", "admin:admin");
        String text = response.body();
        assertEquals(200, response.statusCode(), text);
        assertTrue(text.contains("\njfmc_db_connections_max_pool_size 4\n"), text);
        assertTrue(text.contains("\njfmc_db_connections_min_idle 1\n"), text);
        assertTrue(text.contains("\njfmc_runtime_heap_maxmemory " + Runtime.getRuntime().maxMemory() + "\n"), text);
        assertTrue(text.contains(
                "\njfmc_slow_queries_count_total{query=\"SELECT X FROM SYSTEM_RANGE(1, 2)\"} 2\n"), text);
        assertTrue(text.contains("\nsys_disk_total "), text);
        // The full scrape must hold sys_disk but not sys_memory or sys_cpu, so this test relies on
        // the shipped settings leaving out those two providers.
        assertFalse(text.contains("sys_memory") || text.contains("sys_cpu"), text);
        // The text must end with the # EOF line that closes OpenMetrics output.
        assertTrue(text.endsWith("# EOF\n"), text);
    }

    @Test
    void applicationMetricsLeaveOutSystemProviders() throws Exception {
        String text = get("/application", "admin:admin").body();
        assertTrue(text.contains("\njfmc_runtime_heap_freememory "), text);
        // The application view drops every provider whose name starts with sys_, sys_disk
        // included.
        assertFalse(text.contains("sys_"), text);
    }

    @Test
    void refusesAnyoneButTheServiceAdmin() throws Exception {
        for (String path : List.of("", "/application")) {
            assertEquals(403, get(path, null).statusCode());
            // On each path, both a request with no header and one with a wrong password get 403.
            assertEquals(403, get(path, "admin:wrong").statusCode());
        }
        // Called directly, an authenticated token without ROLE_SERVICE_ADMIN is still refused with
        // ForbiddenException.
        assertThrows(ForbiddenException.class, () -> new AuthorizationService().assertServiceAdmin(
                UsernamePasswordAuthenticationToken.authenticated("user", null,
                        AuthorityUtils.createAuthorityList("ROLE_USER"))));
    }

    @Test
    void destroyStopsTheServiceItStarted() {
        // Built by hand over the bare pool and with no init call, the service must already be
        // running once MetricsResource is constructed, and destroy must stop it.
        MetricsService service = new MetricsService(pool, nodeProperties);
        MetricsResource resource = new MetricsResource(service, new AuthorizationService());
        assertTrue(service.isMetricServiceRunning());
        resource.destroy();
        assertFalse(service.isMetricServiceRunning());
    }
}
