// Stand-in server: the console as an org.bukkit.command.ConsoleCommandSender; what it is sent prints as
// "[Console] text". The console has every permission.
package standin;

import org.bukkit.command.ConsoleCommandSender;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

final class StandInConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(Component message) {
        for (String line : PlainTextComponentSerializer.plainText().serialize(message).split("\n", -1)) {
            server.print("[Console] " + line);
        }
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
