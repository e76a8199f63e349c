// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.body.DialogBody (only the member RelishEconomy calls).
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {

    static PlainMessageDialogBody plainMessage(Component contents) {
        record Plain(Component contents) implements PlainMessageDialogBody {
        }
        return new Plain(contents);
    }
}
