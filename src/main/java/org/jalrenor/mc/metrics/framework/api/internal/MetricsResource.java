/*
 * Exposes two plain-text GET endpoints under internal/v1/metrics: one for all metrics and one for
 * application metrics only. Each endpoint passes the current Spring Security authentication to the
 * service-admin check before reading metrics. The injected constructor builds its own
 * MetricsService and starts it at once, so collection begins when the resource is created. On
 * shutdown, the service is stopped only if it reports itself running.
 */
package org.jalrenor.mc.metrics.framework.api.internal;

import static jakarta.ws.rs.core.MediaType.TEXT_PLAIN;

import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import javax.sql.DataSource;

import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.metrics.framework.MetricsService;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.security.core.context.SecurityContextHolder;

@Path("internal/v1/metrics")
public class MetricsResource {

    private final MetricsService metricsService;
    private final AuthorizationService authorizationService;

    /**
     * Constructor.
     *
     * @param dataSource           The configured {@link DataSource}
     * @param authorizationService for checking authorization.
     */
    @Inject
    public MetricsResource(DataSource dataSource, NodeProperties nodeProperties,
                           AuthorizationService authorizationService) {
        // Builds the service from the injected DataSource and node properties, then delegates to
        // the constructor that starts it.
        this(new MetricsService(dataSource, nodeProperties), authorizationService);
    }

    /**
     * init runs here, before the authorization service is assigned, so metric collection starts
     * during construction.
     */
    MetricsResource(
            MetricsService metricsService,
            AuthorizationService authorizationService
    ) {
        this.metricsService = metricsService;
        this.metricsService.init();
        this.authorizationService = authorizationService;
    }

    /**
     * Called when shutting down the service.
     */
    @PreDestroy
    public void destroy() {
        // The running flag is true only after init took the enabled path, so a disabled service is
        // not stopped.
        if (metricsService.isMetricServiceRunning()) {
            metricsService.destroy();
        }
    }

    /**
     * Returns the metrics.
     *
     * @return Returns the metrics
     */
    @GET
    @Produces(TEXT_PLAIN)
    public String getOpenMetrics() {
        // The authorization check gets the authentication from the current security context before
        // any metrics are read.
        authorizationService.assertServiceAdmin(SecurityContextHolder.getContext().getAuthentication());
        // false asks for all metrics, not just application ones.
        return metricsService.getOpenMetrics(false);
    }

    /**
     * Returns the metrics.
     *
     * @return Returns the metrics
     */
    @GET
    @Path("/application")
    @Produces(TEXT_PLAIN)
    public String getApplicationMetrics() {
        authorizationService.assertServiceAdmin(SecurityContextHolder.getContext().getAuthentication());
        // true restricts the output to application metrics.
        return metricsService.getOpenMetrics(true);
    }
}
