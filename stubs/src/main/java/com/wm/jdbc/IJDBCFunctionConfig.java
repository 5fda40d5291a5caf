// Stand-in for the host server's JDBC function: the pool that serves it.
package com.wm.jdbc;

public interface IJDBCFunctionConfig {
    String getConnPoolAlias();
}
