// Stand-in for the host server's JDBC connection manager. Function F is served by the pool of
// setting jdbc.function.F; pool P has settings jdbc.pool.P.url, .driverAlias, .user, .password.
// Its connections report a violated constraint (SQL state class 23) as the JDBC standard's
// SQLIntegrityConstraintViolationException, as the product's databases do.
package com.wm.app.b2b.server;

import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCFunctionConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;

public class JDBCConnectionManager {
    private static String setting(String key) throws Exception {
        String value = Settings.get(key);
        if (value == null) throw new Exception("No JDBC setting " + key);
        return value;
    }

    public static IJDBCConnPoolAdmin getConnPoolAdmin() {
        return new IJDBCConnPoolAdmin() {
            public IJDBCFunctionConfig getFunctionConfig(String functionName) throws Exception {
                String pool = setting("jdbc.function." + functionName);
                return () -> pool;
            }

            public IJDBCConnPoolConfig getConnPoolConfig(String pool) throws Exception {
                String prefix = "jdbc.pool." + pool + ".";
                String url = setting(prefix + "url");
                return new IJDBCConnPoolConfig() {
                    public String getURL() {
                        return url;
                    }

                    public String getDriverAlias() {
                        return Settings.get(prefix + "driverAlias");
                    }

                    public String getUserid() {
                        return Settings.get(prefix + "user");
                    }

                    public String getPassword() {
                        return Settings.get(prefix + "password");
                    }
                };
            }
        };
    }

    /** A new connection of the pool serving the function. */
    public static Connection getConnection(String functionName) throws SQLException {
        try {
            IJDBCConnPoolConfig pool = getConnPoolAdmin().getConnPoolConfig(getConnPoolAdmin().getFunctionConfig(functionName).getConnPoolAlias());
            // Each call opens a new connection through DriverManager, with no pooling, and the
            // pool's driverAlias setting is never used to choose a driver; the host server hands
            // out connections from the function's pool.
            return (Connection) translating(DriverManager.getConnection(pool.getURL(), pool.getUserid(), pool.getPassword()), Connection.class);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** Hands a connection back: what it left uncommitted is rolled back. */
    public static void releaseConnection(String functionName, Connection connection) throws SQLException {
        // The connection is rolled back and closed rather than returned to a pool for reuse, as
        // the host server does.
        if (connection.isClosed()) return;
        if (!connection.getAutoCommit()) connection.rollback();
        connection.close();
    }

    private static Object translating(Object target, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            try {
                Object result = method.invoke(target, args);
                return result instanceof Statement ? translating(result, method.getReturnType()) : result;
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof SQLException && String.valueOf(((SQLException) cause).getSQLState()).startsWith("23"))
                    throw new SQLIntegrityConstraintViolationException(cause.getMessage(), ((SQLException) cause).getSQLState(), cause);
                throw cause;
            }
        });
    }
}
