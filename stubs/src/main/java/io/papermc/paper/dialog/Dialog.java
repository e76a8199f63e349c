// Stand-in for the Paper API type io.papermc.paper.dialog.Dialog (only the members RelishEconomy calls):
// a dialog built from a base and a type, shown with Audience#showDialog.
package io.papermc.paper.dialog;

import java.util.function.Consumer;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {

    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        class Entry implements DialogRegistryEntry.Builder {
            private DialogBase base;
            private DialogType type;

            @Override
            public DialogRegistryEntry.Builder base(DialogBase base) {
                this.base = base;
                return this;
            }

            @Override
            public DialogRegistryEntry.Builder type(DialogType type) {
                this.type = type;
                return this;
            }
        }
        Entry entry = new Entry();
        value.accept(() -> entry);
        if (entry.base == null || entry.type == null) {
            throw new IllegalStateException("A dialog needs a base and a type");
        }
        return new standin.Dialogs.Built(entry.base, entry.type);
    }
}
