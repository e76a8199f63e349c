/*
 * Tests whether the database backend answers, retrying a failed test after growing pauses. It
 * keeps counters shared across calls: total failed validations, consecutive failed validations and
 * the time of the last success. A validation counts as one failure only after every attempt fails,
 * while any successful attempt resets the consecutive count and stamps the time. isHealthy and
 * getHealthReport only read those counters, so they reflect the latest validation, resetStats or
 * construction.
 */
package relish.economy.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import relish.economy.RelishEconomy;

public class DatabaseHealthCheck {

    private final RelishEconomy plugin;
    private final IDatabase database;
    private final AtomicInteger failedConnections;
    private final AtomicLong lastSuccessfulConnection;
    /**
     * Atomic fields let validations and readers on different threads update and read the counts
     * without locks.
     */
    private final AtomicInteger consecutiveFailures;

    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 2000; // Base delay between retries

    private static final int MAX_CONSECUTIVE_FAILURES = 5;
    private static final long HEALTH_CHECK_INTERVAL = 300000; // 5 minutes

    public DatabaseHealthCheck(RelishEconomy plugin, IDatabase database) {
        this.plugin = plugin;
        this.database = database;
        this.failedConnections = new AtomicInteger(0);
        // Starting at construction time means a new checker reports healthy for five minutes
        // before any validation runs.
        this.lastSuccessfulConnection = new AtomicLong(System.currentTimeMillis());
        this.consecutiveFailures = new AtomicInteger(0);
    }

    public boolean validateConnection() {
        return validateConnectionWithRetry(MAX_RETRIES);
    }

    public boolean validateConnectionWithRetry(int maxRetries) {
        // If maxRetries is zero or negative, the loop never runs and the call records a failure
        // and returns false at once.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                if (testConnection()) {
                    onConnectionSuccess();
                    return true;
                }
            } catch (Exception e) {
                // The test methods catch SQLException themselves, so this catch only sees other
                // exceptions, such as runtime errors.
                plugin.getLogger().warning("Database connection attempt " + attempt + "/" + maxRetries + " failed: " + e.getMessage());
            }

            // Don't sleep after last attempt; a check that answered false backs off as one that threw
            if (attempt < maxRetries) {
                // This blocks the calling thread. Three failed attempts sleep 2000 then 4000 ms,
                // about six seconds plus the tests themselves.
                try {
                    // Linear backoff: 2s, 4s, ...
                    Thread.sleep(RETRY_DELAY_MS * attempt);
                } catch (InterruptedException ie) {
                    // Restoring the interrupt flag lets the caller see the interruption; the break
                    // skips the remaining attempts, which then count as one failure.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        onConnectionFailure();
        return false;
    }

    private boolean testConnection() {
        if (database instanceof MySQLDatabase) {
            return testMySQLConnection((MySQLDatabase) database);
        } else if (database instanceof SQLiteDatabase) {
            return testSQLiteConnection((SQLiteDatabase) database);
        }
        // Any backend other than these two classes is never tested, so every validation of it
        // fails.
        return false;
    }

    private boolean testMySQLConnection(MySQLDatabase mysqlDb) {
        try {
            ConnectionPool pool = mysqlDb.getConnectionPool();
            if (pool == null) {
                return false;
            }

            // try-with-resources closes the borrowed connection after the check; isValid waits up
            // to 5 seconds for a reply.
            try (Connection conn = pool.getConnection()) {
                if (conn == null || conn.isClosed()) {
                    return false;
                }
                return conn.isValid(5);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL connection test failed: " + e.getMessage());
            return false;
        }
    }

    private boolean testSQLiteConnection(SQLiteDatabase sqliteDb) {
        try {
            Connection conn = sqliteDb.getConnection();
            if (conn == null || conn.isClosed()) {
                return false;
            }
            return conn.isValid(5);
        } catch (SQLException e) {
            plugin.getLogger().warning("SQLite connection test failed: " + e.getMessage());
            return false;
        }
    }

    private void onConnectionSuccess() {
        consecutiveFailures.set(0);
        lastSuccessfulConnection.set(System.currentTimeMillis());
    }

    private void onConnectionFailure() {
        failedConnections.incrementAndGet();
        int failures = consecutiveFailures.incrementAndGet();

        // The severe log repeats on the fifth and every later failed validation until a success
        // resets the count.
        if (failures >= MAX_CONSECUTIVE_FAILURES) {
            plugin.getLogger().severe("CRITICAL: " + failures + " consecutive database connection failures!");
            plugin.getLogger().severe("Database may be unavailable. Plugin functionality limited.");
        }
    }

    public boolean isHealthy() {
        long timeSinceLastSuccess = System.currentTimeMillis() - lastSuccessfulConnection.get();
        // Both limits must hold. With zero failures but a last success 360000 ms ago, 360000 is
        // not under 300000, so the result is false.
        return consecutiveFailures.get() < MAX_CONSECUTIVE_FAILURES &&
                timeSinceLastSuccess < HEALTH_CHECK_INTERVAL;
    }

    public int getFailedConnectionCount() {
        return failedConnections.get();
    }

    public int getConsecutiveFailures() {
        return consecutiveFailures.get();
    }

    public long getLastSuccessfulConnection() {
        return lastSuccessfulConnection.get();
    }

    public void resetStats() {
        failedConnections.set(0);
        consecutiveFailures.set(0);
        lastSuccessfulConnection.set(System.currentTimeMillis());
    }

    public String getHealthReport() {
        long timeSinceSuccess = System.currentTimeMillis() - lastSuccessfulConnection.get();
        // Integer division truncates, so 1999 ms shows as 1s.
        long secondsSinceSuccess = timeSinceSuccess / 1000;

        return String.format(
                "Database Health:\n" +
                        "  Status: %s\n" +
                        "  Total Failures: %d\n" +
                        "  Consecutive Failures: %d\n" +
                        "  Last Success: %ds ago",
                isHealthy() ? "§aHealthy" : "§cUnhealthy",
                failedConnections.get(),
                consecutiveFailures.get(),
                secondsSinceSuccess
        );
    }
}
