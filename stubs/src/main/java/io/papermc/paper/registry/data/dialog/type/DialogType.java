// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.type.DialogType (only the member RelishEconomy calls).
package io.papermc.paper.registry.data.dialog.type;

import java.util.List;

import io.papermc.paper.registry.data.dialog.ActionButton;

public interface DialogType {

    static MultiActionType multiAction(List<ActionButton> actions, ActionButton exitAction, int columns) {
        record MultiAction(List<ActionButton> actions, ActionButton exitAction, int columns) implements MultiActionType {
        }
        return new MultiAction(List.copyOf(actions), exitAction, columns);
    }
}
