// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.action.DialogAction (only the members
// RelishEconomy and standin.Dialogs call).
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {

    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        record Custom(DialogActionCallback callback, ClickCallback.Options options) implements CustomClickAction {
        }
        return new Custom(callback, options);
    }

    interface CustomClickAction extends DialogAction {

        DialogActionCallback callback();
    }
}
