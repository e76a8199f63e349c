// Stand-in server: a java.util.logging.Logger whose records print as one console line, "[PREFIX] message" (warnings
// "WARN [PREFIX] ...", errors "ERROR [PREFIX] ..."), with what was thrown after the message.
package standin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

final class StandInLogger extends Logger {
    private final StandInServer server;
    private final String prefix;

    StandInLogger(StandInServer server, String prefix) {
        super(prefix, null);
        this.server = server;
        this.prefix = prefix;
        setLevel(Level.INFO);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) {
            return;
        }
        int level = record.getLevel().intValue();
        String severity = level >= Level.SEVERE.intValue() ? "ERROR " : level >= Level.WARNING.intValue() ? "WARN " : "";
        String message = new SimpleFormatter().formatMessage(record);
        Throwable thrown = record.getThrown();
        server.print(severity + "[" + prefix + "] " + message + (thrown == null ? "" : " (" + StandInServer.describe(thrown) + ")"));
    }
}
