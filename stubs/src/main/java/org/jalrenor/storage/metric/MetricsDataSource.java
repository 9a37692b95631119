/*
 * Stand-in for the maker's storage library, which no registry serves: a DataSource whose
 * connections time every statement they run into its DatabaseMetrics.
 */
package org.jalrenor.storage.metric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.CommonDataSource;
import javax.sql.DataSource;

import lombok.Getter;
import lombok.experimental.Delegate;

public class MetricsDataSource implements DataSource {

    @Delegate(types = CommonDataSource.class)
    private final DataSource dataSource;
    @Getter
    private final DatabaseMetrics metrics = new DatabaseMetrics();

    public MetricsDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return timed(Connection.class, dataSource.getConnection(), null);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return timed(Connection.class, dataSource.getConnection(username, password), null);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(this) ? iface.cast(this) : dataSource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || dataSource.isWrapperFor(iface);
    }

    /**
     * Wraps a connection or statement. The statements it hands out record the SQL of their
     * execute calls: the one given to the call, or else the one the statement was prepared with.
     */
    private <T> T timed(Class<T> type, T target, String preparedSql) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            long start = System.nanoTime();
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String sql = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : preparedSql;
            if (target instanceof Connection && result instanceof Statement) {
                return timed((Class<Object>) method.getReturnType(), result, sql);
            }
            if (target instanceof Statement && method.getName().startsWith("execute") && sql != null) {
                metrics.record(sql, (System.nanoTime() - start) / 1_000_000);
            }
            return result;
        }));
    }
}
