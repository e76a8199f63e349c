// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.DialogRegistryEntry (only the members
// RelishEconomy and io.papermc.paper.dialog.Dialog call).
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {

    interface Builder {

        Builder base(DialogBase base);

        Builder type(DialogType type);
    }
}
