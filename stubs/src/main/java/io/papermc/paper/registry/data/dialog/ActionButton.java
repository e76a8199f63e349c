// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.ActionButton: a dialog button
// (only the members RelishEconomy and standin.Dialogs call).
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public interface ActionButton {

    static ActionButton create(Component label, Component tooltip, int width, DialogAction action) {
        record Button(Component label, Component tooltip, int width, DialogAction action) implements ActionButton {
        }
        return new Button(label, tooltip, width, action);
    }

    Component label();

    /** What pressing the button does; null: it only closes the dialog. */
    DialogAction action();
}
