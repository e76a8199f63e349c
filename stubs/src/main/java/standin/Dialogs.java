// Stand-in server: Paper dialogs on the stand-in server. Keeps the dialog each player was shown, prints it, and
// presses its buttons for the console's `NAME dialog BUTTON [KEY=VALUE...]`.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;

public final class Dialogs {

    /** What Dialog.create builds. */
    public record Built(DialogBase base, DialogType type) implements Dialog {
    }

    private static final Map<UUID, Built> OPEN = new ConcurrentHashMap<>();
    private static StandInServer openServer;

    private Dialogs() {
    }

    public static void show(Player player, DialogLike dialog) {
        if (!(dialog instanceof Built built)) {
            throw new IllegalArgumentException("Not a dialog made by Dialog.create: " + dialog);
        }
        open().put(player.getUniqueId(), built);
        String prefix = "[" + player.getName() + "] dialog ";
        print(prefix, "\"" + plain(built.base().title()) + "\"");
        for (DialogBody body : built.base().body()) {
            if (body instanceof PlainMessageDialogBody message) {
                print(prefix, plain(message.contents()));
            }
        }
        for (DialogInput input : built.base().inputs()) {
            String head = "input " + input.key() + " \"" + plain(input.label()) + "\": ";
            if (input instanceof SingleOptionDialogInput single) {
                List<String> options = new ArrayList<>();
                for (SingleOptionDialogInput.OptionEntry entry : single.entries()) {
                    options.add(entry.id() + (entry.initial() ? "*" : "") + " (" + plain(entry.display()) + ")");
                }
                print(prefix, head + String.join(", ", options));
            } else if (input instanceof TextDialogInput text) {
                print(prefix, head + "text \"" + text.initial() + "\"");
            }
        }
        List<ActionButton> buttons = buttons(built);
        for (int i = 0; i < buttons.size(); i++) {
            print(prefix, "button " + (i + 1) + ": " + plain(buttons.get(i).label()));
        }
    }

    /**
     * Presses button (from 1) of the player's open dialog: inputs not given keep their initial value (or the first
     * option); the dialog closes, then the button's callback runs.
     */
    public static void press(Player player, int button, Map<String, String> given) {
        StandInServer server = StandInServer.get();
        String name = player.getName();
        Built dialog = open().get(player.getUniqueId());
        if (dialog == null) {
            server.print("[" + name + "] has no dialog open");
            return;
        }
        List<ActionButton> buttons = buttons(dialog);
        if (button < 1 || button > buttons.size()) {
            server.print("[" + name + "] the dialog has no button " + button + " (1-" + buttons.size() + ")");
            return;
        }
        Map<String, String> values = new HashMap<>();
        for (DialogInput input : dialog.base().inputs()) {
            String value = given.get(input.key());
            if (input instanceof SingleOptionDialogInput single) {
                List<String> ids = single.entries().stream().map(SingleOptionDialogInput.OptionEntry::id).toList();
                if (value != null && !ids.contains(value)) {
                    server.print("[" + name + "] the dialog input " + input.key() + " has no option " + value
                            + " (" + String.join(", ", ids) + ")");
                    return;
                }
                if (value == null) {
                    value = single.entries().stream().filter(SingleOptionDialogInput.OptionEntry::initial)
                            .map(SingleOptionDialogInput.OptionEntry::id).findFirst()
                            .orElse(ids.isEmpty() ? null : ids.get(0));
                }
            } else if (input instanceof TextDialogInput text) {
                if (value == null) {
                    value = text.initial();
                } else if (value.length() > text.maxLength()) {
                    value = value.substring(0, text.maxLength());
                }
            }
            values.put(input.key(), value);
        }
        for (String key : given.keySet()) {
            if (!values.containsKey(key)) {
                server.print("[" + name + "] the dialog has no input " + key);
                return;
            }
        }
        open().remove(player.getUniqueId());
        DialogAction action = buttons.get(button - 1).action();
        // Only a custom click callback runs; a static or command-template action, which the game
        // would carry out, does nothing here.
        if (action instanceof DialogAction.CustomClickAction custom) {
            custom.callback().accept(values::get, player);
        }
    }

    /** The open dialogs belong to the running server: a new server starts with none. */
    private static synchronized Map<UUID, Built> open() {
        if (openServer != StandInServer.get()) {
            OPEN.clear();
            openServer = StandInServer.get();
        }
        return OPEN;
    }

    private static List<ActionButton> buttons(Built dialog) {
        List<ActionButton> buttons = new ArrayList<>();
        // Only multi-action dialogs get buttons here; a notice or confirmation dialog, which shows
        // buttons in the game, lists none and cannot be pressed.
        if (dialog.type() instanceof MultiActionType multi) {
            buttons.addAll(multi.actions());
            if (multi.exitAction() != null) {
                buttons.add(multi.exitAction());
            }
        }
        return buttons;
    }

    private static void print(String prefix, String text) {
        for (String line : text.split("\n", -1)) {
            StandInServer.get().print(prefix + line);
        }
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
