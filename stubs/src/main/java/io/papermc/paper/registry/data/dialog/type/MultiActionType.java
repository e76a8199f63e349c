// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.type.MultiActionType: a dialog with a
// list of buttons and an optional exit button (only the members standin.Dialogs calls).
package io.papermc.paper.registry.data.dialog.type;

import java.util.List;

import io.papermc.paper.registry.data.dialog.ActionButton;

public interface MultiActionType extends DialogType {

    List<ActionButton> actions();

    /** Null when the dialog has no exit button. */
    ActionButton exitAction();
}
