// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.action.DialogActionCallback: run when the
// button holding it is pressed, with the dialog's values and who pressed it.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.audience.Audience;

@FunctionalInterface
public interface DialogActionCallback {

    void accept(DialogResponseView response, Audience audience);
}
