// Stand-in for the host server's JDBC pool administration.
package com.wm.jdbc;

public interface IJDBCConnPoolAdmin {
    IJDBCFunctionConfig getFunctionConfig(String functionName) throws Exception;

    IJDBCConnPoolConfig getConnPoolConfig(String poolAlias) throws Exception;
}
