/*
 * Resolves each message key from the configured language file, then from the bundled English file,
 * then falls back to the key text itself. Placeholders are substituted into the raw text before
 * MiniMessage parses it into a Component. reload swaps in whole new configurations through the two
 * volatile fields, and the constructor calls it so both fields are set before first use.
 */
package relish.economy.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import relish.economy.RelishEconomy;

/**
 * Player-facing messages from lang/&lt;language&gt;.yml (MiniMessage); keys missing there come from the bundled lang/en.yml.
 */
public class MessageUtil {

    private final RelishEconomy plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    private volatile FileConfiguration messages;
    private volatile FileConfiguration fallback;

    public MessageUtil(RelishEconomy plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // For example, language "DE" reads lang/de.yml from the data folder. A missing file gives
        // an empty configuration, so every key falls through to English.
        String language = plugin.getConfig().getString("language", "en").toLowerCase(Locale.ROOT);
        File langFile = new File(plugin.getDataFolder(), "lang/" + language + ".yml");
        messages = langFile.exists() ? YamlConfiguration.loadConfiguration(langFile) : new YamlConfiguration();

        YamlConfiguration defaults = new YamlConfiguration();
        // The bytes are decoded explicitly as UTF-8, so the result does not depend on the
        // platform's default charset.
        try (InputStream in = plugin.getResource("lang/en.yml")) {
            defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Could not read the bundled lang/en.yml: " + e.getMessage());
        }
        // After a read failure this is an empty configuration, so any key missing from the
        // language file is shown as its own name.
        fallback = defaults;
    }

    /** Raw MiniMessage text for a key; the key itself when no file defines it. */
    public String getMessage(String key) {
        // For example, a key that neither file defines, such as "shop.title", is returned as the
        // literal text shop.title.
        return messages.getString(key, fallback.getString(key, key));
    }

    /** Raw MiniMessage text with {name} placeholders replaced (before parsing). */
    public String getMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Every occurrence of {key} is replaced; placeholders that are not in the map stay as
            // written.
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return message;
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(deserialize(getMessage(key, placeholders)));
    }

    /** Parses MiniMessage text; italic stays off unless the text asks for it, so item names and lore stay upright. */
    public Component deserialize(String text) {
        // decorationIfAbsent only sets italic off where the parsed root has no italic state, so an
        // explicit <i> in the text still takes effect.
        return miniMessage.deserialize(text).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public String plainText(Component component) {
        // Drops all formatting and keeps only the text content.
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
