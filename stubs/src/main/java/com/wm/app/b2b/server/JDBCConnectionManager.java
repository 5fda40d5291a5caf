// Stand-in for the host server's JDBC connection manager. Function F is served by the pool of
// setting jdbc.function.F; pool P has settings jdbc.pool.P.url, .driverAlias, .user, .password.
package com.wm.app.b2b.server;

import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCFunctionConfig;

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
}
