// Stand-in server: the console launcher. Reads lines (standard input, or line() from tests), one action each, and
// settles the server after each so a line's output prints before the next is read. Verbs:
//   join NAME [op] | quit NAME | tick [N] | stop | /COMMAND ARGS | NAME /COMMAND ARGS | NAME chat TEXT
// and the verbs other parts register (playerVerb/serverVerb): "VERB ARGS" or "NAME VERB ARGS".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Each line is split on whitespace, and join, quit, tick and stop are handled first. A leading
 * slash is then dispatched as a console command, and after that come the registered server verbs.
 * Otherwise the second word picks a player's command, chat or player verb. Bad input raises
 * IllegalArgumentException or IllegalStateException and prints one "[Server]" line, while any
 * other exception prints with "ERROR".
 */
public final class Console {
    public interface PlayerVerb {
        void run(StandInPlayer player, String[] args) throws Exception;
    }

    public interface ServerVerb {
        void run(String[] args) throws Exception;
    }

    private final StandInServer server;
    private final Map<String, PlayerVerb> playerVerbs = new TreeMap<>();
    private final Map<String, ServerVerb> serverVerbs = new TreeMap<>();
    private boolean stopped;

    public Console(StandInServer server) {
        this.server = server;
        InventoryVerbs.register(this);
        WorldVerbs.register(this);
    }

    public StandInServer server() {
        return server;
    }

    /** A verb used as "NAME VERB ARGS"; the player must be online. */
    public void playerVerb(String name, PlayerVerb verb) {
        playerVerbs.put(name, verb);
    }

    /** A verb used as "VERB ARGS". */
    public void serverVerb(String name, ServerVerb verb) {
        serverVerbs.put(name, verb);
    }

    /** Runs one console line, then settles the server. A line that cannot run prints one line saying why. */
    public void line(String text) {
        String line = text.strip();
        if (line.isEmpty() || stopped) {
            return;
        }
        try {
            run(line);
        } catch (IllegalArgumentException | IllegalStateException e) {
            server.print("[Server] " + line + ": " + e.getMessage());
        } catch (Exception e) {
            server.print("ERROR [Server] " + line + ": " + StandInServer.describe(e));
        }
        if (!stopped) {
            server.settle();
        }
    }

    private void run(String line) throws Exception {
        String[] words = line.split("\\s+");
        String first = words[0];
        switch (first) {
            case "join" -> {
                boolean op = words.length == 3 && words[2].equals("op");
                if (words.length < 2 || words.length > 3 || (words.length == 3 && !op)) {
                    throw new IllegalArgumentException("usage: join NAME [op]");
                }
                server.join(words[1], op);
            }
            case "quit" -> {
                if (words.length != 2) {
                    throw new IllegalArgumentException("usage: quit NAME");
                }
                server.quit(words[1]);
            }
            case "tick" -> {
                long ticks = words.length > 1 ? Long.parseLong(words[1]) : 1;
                if (words.length > 2 || ticks < 0) {
                    throw new IllegalArgumentException("usage: tick [N]");
                }
                server.advance(ticks);
            }
            case "stop" -> {
                stopped = true;
                server.stop();
            }
            default -> runOther(line, words);
        }
    }

    private void runOther(String line, String[] words) throws Exception {
        String first = words[0];
        if (first.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        ServerVerb serverVerb = serverVerbs.get(first);
        if (serverVerb != null) {
            serverVerb.run(Arrays.copyOfRange(words, 1, words.length));
            return;
        }
        // A one-word line that is not a server verb gets "" as its second word, so it matches
        // nothing and ends in the unknown-verb error.
        String second = words.length > 1 ? words[1] : "";
        boolean playerLine = second.startsWith("/") || second.equals("chat") || playerVerbs.containsKey(second);
        if (!playerLine) {
            throw new IllegalArgumentException("unknown verb; use join NAME [op], quit NAME, tick [N], stop, /COMMAND, "
                    + "NAME /COMMAND, NAME chat TEXT, " + String.join(", ", serverVerbs.keySet()) + ", NAME "
                    + String.join("|", playerVerbs.keySet()));
        }
        StandInPlayer player = server.player(first);
        if (player == null) {
            throw new IllegalStateException(first + " is not online");
        }
        String rest = line.substring(first.length()).strip();
        if (second.startsWith("/")) {
            server.dispatchCommand(player, rest.substring(1));
        } else if (second.equals("chat")) {
            String message = rest.substring("chat".length()).strip();
            if (message.isEmpty()) {
                throw new IllegalArgumentException("usage: NAME chat TEXT");
            }
            server.chat(player, message);
        } else {
            playerVerbs.get(second).run(player, Arrays.copyOfRange(words, 2, words.length));
        }
    }

    /** Starts the server (--folder DIR, default "server"; --with A,B stand-in plug-ins) and reads lines until stop. */
    public static void main(String[] args) throws IOException {
        File folder = new File("server");
        Set<String> with = new LinkedHashSet<>();
        for (int i = 0; i < args.length; i++) {
            boolean hasValue = i + 1 < args.length;
            if (args[i].equals("--folder") && hasValue) {
                folder = new File(args[++i]);
            } else if (args[i].equals("--with") && hasValue) {
                for (String name : args[++i].split(",")) {
                    if (!name.isBlank()) {
                        with.add(name.strip());
                    }
                }
            } else {
                System.err.println("usage: Console [--folder DIR] [--with " + String.join(",", StandInServer.STAND_IN_PLUGINS)
                        + "]");
                System.exit(2);
            }
        }
        StandInServer server = StandInServer.start(folder, with);
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // The stopped flag is checked before each read, so input after "stop" is never read. End
        // of input instead reaches the stop below.
        while (!console.stopped && (line = in.readLine()) != null) {
            console.line(line);
        }
        if (!console.stopped) {
            server.stop();
        }
    }
}
