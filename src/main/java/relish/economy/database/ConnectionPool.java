/*
 * Wraps a HikariCP pool for a MySQL-protocol database. The constructor builds the JDBC URL, adds
 * extra driver properties and starts the pool, turning any start-up failure into an SQLException.
 * Callers borrow connections with getConnection, and close shuts the whole pool.
 */
package relish.economy.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * HikariCP connection pool for the MySQL/MariaDB backend; connections return to the pool when closed.
 */
public class ConnectionPool {

    /**
     * getConnection gives up and throws once no connection has been available for 10 seconds.
     */
    private static final long CONNECTION_TIMEOUT_MS = 10_000L;

    private final HikariDataSource dataSource;

    public ConnectionPool(String type, String host, int port, String database, String username,
                          String password, Map<String, String> jdbcParams) throws SQLException {
        HikariConfig config = new HikariConfig();
        config.setPoolName("RelishEconomy-" + type);
        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        config.setJdbcUrl("jdbc:" + type + "://" + host + ":" + port + "/" + database);
        config.setUsername(username);
        config.setPassword(password);
        config.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
        // Connector/J properties (SSL settings)
        jdbcParams.forEach(config::addDataSourceProperty);

        try {
            this.dataSource = new HikariDataSource(config);
        } catch (RuntimeException e) {
            // Pool start failures are unchecked; MySQLDatabase.connect handles SQLException
            throw new SQLException("Could not start connection pool: " + e.getMessage(), e);
        }
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public boolean isClosed() {
        return dataSource.isClosed();
    }

    public void close() {
        dataSource.close();
    }
}
