package relish.economy.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import relish.economy.RelishEconomy;

/**
 * Loads player-facing messages from lang/&lt;language&gt;.yml and turns MiniMessage text into components.
 * Keys missing from the selected language fall back to the bundled lang/en.yml.
 */
public class MessageUtil {

    private static final String DEFAULT_LANGUAGE = "en";

    private final RelishEconomy plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    private volatile FileConfiguration messages;
    private volatile FileConfiguration fallback;

    public MessageUtil(RelishEconomy plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Re-reads the selected language file and the bundled English defaults.
     */
    public void reload() {
        String language = plugin.getConfig().getString("language", DEFAULT_LANGUAGE);
        if (language == null || language.isBlank()) {
            language = DEFAULT_LANGUAGE;
        }
        language = language.trim().toLowerCase(Locale.ROOT);

        File langFile = new File(plugin.getDataFolder(), "lang/" + language + ".yml");
        if (langFile.exists()) {
            messages = YamlConfiguration.loadConfiguration(langFile);
        } else {
            plugin.getLogger().warning("Language file lang/" + language + ".yml not found, using bundled English messages");
            messages = new YamlConfiguration();
        }

        fallback = loadBundledDefaults();
        plugin.debug("Loaded messages for language '" + language + "'");
    }

    private FileConfiguration loadBundledDefaults() {
        YamlConfiguration defaults = new YamlConfiguration();
        try (InputStream in = plugin.getResource("lang/en.yml")) {
            if (in == null) {
                plugin.getLogger().warning("Bundled lang/en.yml is missing from the plugin jar");
                return defaults;
            }
            defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read bundled lang/en.yml: " + e.getMessage());
        } catch (Exception e) {
            plugin.getLogger().warning("Bundled lang/en.yml is not valid YAML: " + e.getMessage());
        }
        return defaults;
    }

    /**
     * Raw MiniMessage text for a key; the key itself when no file defines it.
     */
    public String getMessage(String key) {
        String message = lookup(messages, key);
        if (message == null) {
            message = lookup(fallback, key);
        }
        return message != null ? message : key;
    }

    /**
     * Raw MiniMessage text with {name} placeholders replaced by the given values (before parsing).
     */
    public String getMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        if (placeholders == null) {
            return message;
        }
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String value = entry.getValue() != null ? entry.getValue() : "";
            message = message.replace("{" + entry.getKey() + "}", value);
        }
        return message;
    }

    private String lookup(FileConfiguration config, String key) {
        if (config == null || key == null) {
            return null;
        }
        Object value = config.get(key);
        if (value instanceof List<?> lines) {
            return lines.stream().map(String::valueOf).collect(Collectors.joining("\n"));
        }
        return config.getString(key, null);
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, null);
    }

    /**
     * Sends a message by key. A blank message is not sent, which lets admins switch a message off.
     */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        if (sender == null) {
            return;
        }
        String message = getMessage(key, placeholders);
        if (message.isBlank()) {
            return;
        }
        sender.sendMessage(deserialize(message));
    }

    /**
     * Parses MiniMessage text. Italic is switched off unless the text asks for it, so item names and lore stay upright.
     */
    public Component deserialize(String text) {
        if (text == null || text.isEmpty()) {
            return Component.empty().decoration(TextDecoration.ITALIC, false);
        }
        return miniMessage.deserialize(text).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public String plainText(Component component) {
        if (component == null) {
            return "";
        }
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
