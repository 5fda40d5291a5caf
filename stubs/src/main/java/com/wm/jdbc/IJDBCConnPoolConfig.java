// Stand-in for the host server's JDBC pool settings.
package com.wm.jdbc;

public interface IJDBCConnPoolConfig {
    String getURL();

    String getDriverAlias();

    String getUserid();

    String getPassword();
}
