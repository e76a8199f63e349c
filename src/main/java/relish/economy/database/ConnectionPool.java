package relish.economy.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * HikariCP connection pool for the MySQL/MariaDB backend.
 * Connections handed out return to the pool when closed.
 */
public class ConnectionPool {

    private static final int MAX_POOL_SIZE = 10;
    private static final int MIN_IDLE = 2;
    private static final long CONNECTION_TIMEOUT_MS = 10_000L;

    private final HikariDataSource dataSource;

    public ConnectionPool(String type, String host, int port, String database, String username,
                          String password, Map<String, String> jdbcParams) throws SQLException {
        String dbType = type != null ? type.toLowerCase(Locale.ROOT) : "";
        if (!dbType.equals("mysql")) {
            throw new SQLException("Unsupported database type for connection pool: " + type);
        }

        HikariConfig config = new HikariConfig();
        config.setPoolName("RelishEconomy-" + dbType);
        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
        config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database);
        config.setUsername(username);
        config.setPassword(password);
        config.setMaximumPoolSize(MAX_POOL_SIZE);
        config.setMinimumIdle(MIN_IDLE);
        config.setConnectionTimeout(CONNECTION_TIMEOUT_MS);

        // Connector/J properties (SSL settings etc.) go to the driver as data-source properties
        if (jdbcParams != null) {
            for (Map.Entry<String, String> entry : jdbcParams.entrySet()) {
                config.addDataSourceProperty(entry.getKey(), entry.getValue());
            }
        }

        try {
            this.dataSource = new HikariDataSource(config);
        } catch (RuntimeException e) {
            // PoolInitializationException and driver errors are unchecked; callers handle SQLException
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new SQLException("Could not start connection pool: " + cause.getMessage(), e);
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
