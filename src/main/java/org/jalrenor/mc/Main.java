/*
 * Reads the node settings, builds a Hikari connection pool from the mc.db.* keys, and serves
 * MetricsResource and BasicSignInFilter through Jersey on the JDK HTTP server at mc.http.address.
 * main owns the pool and the server, and closes both from a shutdown hook. Tests call start
 * directly with their own DataSource. The DataSource, the settings and an AuthorizationService are
 * bound for injection, and a startup listener builds the single MetricsResource before any request
 * arrives.
 */
package org.jalrenor.mc;

import com.sun.net.httpserver.HttpServer;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.spi.Container;
import org.glassfish.jersey.server.spi.ContainerLifecycleListener;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.metrics.framework.api.internal.MetricsResource;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.signin.BasicSignInFilter;
import org.jalrenor.storage.metric.MetricsDataSource;

/**
 * Starts the metrics node: the settings file is the first argument, node.properties by default.
 */
public class Main {

    public static void main(String[] args) throws IOException {
        // With no argument the settings file is read relative to the working directory. A missing
        // file fails with an IOException before any pool is built.
        NodeProperties nodeProperties = NodeProperties.load(Path.of(args.length > 0 ? args[0] : "node.properties"));
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(nodeProperties.getValue("mc.db.url"));
        config.setUsername(nodeProperties.getValue("mc.db.user"));
        config.setPassword(nodeProperties.getValue("mc.db.password"));
        // getValue gives null for a missing key, and Integer.parseInt(null) throws
        // NumberFormatException, so both pool-size keys must be present and numeric.
        config.setMaximumPoolSize(Integer.parseInt(nodeProperties.getValue("mc.db.maxPoolSize")));
        config.setMinimumIdle(Integer.parseInt(nodeProperties.getValue("mc.db.minIdle")));
        HikariDataSource pool = new HikariDataSource(config);
        HttpServer server = start(nodeProperties, new MetricsDataSource(pool));
        // The server is stopped with no delay before the pool closes, so no request is still being
        // handled when its connections go away.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            pool.close();
        }));
    }

    /**
     * Serves MetricsResource over the given DataSource until the returned server is stopped.
     */
    public static HttpServer start(NodeProperties nodeProperties, DataSource dataSource) {
        // BasicSignInFilter is registered as a class, so Jersey builds it and injects the
        // NodeProperties bound below.
        ResourceConfig resources = new ResourceConfig(MetricsResource.class, BasicSignInFilter.class)
                .register(new AbstractBinder() {
                    @Override
                    protected void configure() {
                        // These are existing instances, so every injection gets the same
                        // DataSource, settings and AuthorizationService.
                        bind(dataSource).to(DataSource.class);
                        bind(nodeProperties).to(NodeProperties.class);
                        bind(new AuthorizationService()).to(AuthorizationService.class);
                        // Singleton keeps one MetricsResource for all requests; without it Jersey
                        // would build a new resource for each request.
                        bindAsContract(MetricsResource.class).in(Singleton.class);
                    }
                })
                .register(new ContainerLifecycleListener() {
                    @Override
                    public void onStartup(Container container) {
                        // Creates the one MetricsResource now, so that collection runs from the start.
                        container.getApplicationHandler().getInjectionManager().getInstance(MetricsResource.class);
                    }

                    // Reload and shutdown need no action here, because the pool and server are
                    // closed by whoever owns them, as main does in its hook.
                    @Override
                    public void onReload(Container container) {
                    }

                    @Override
                    public void onShutdown(Container container) {
                    }
                });
        // createHttpServer starts serving at once. A port of 0 in the address, as the tests use,
        // lets the system pick a free port, which can be read back through getAddress.
        return JdkHttpServerFactory.createHttpServer(URI.create(nodeProperties.getValue("mc.http.address")), resources);
    }
}
