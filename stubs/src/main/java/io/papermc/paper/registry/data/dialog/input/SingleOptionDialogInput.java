// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput: a choice
// of one option (only the members RelishEconomy and standin.Dialogs call).
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface SingleOptionDialogInput extends DialogInput {

    List<OptionEntry> entries();

    interface OptionEntry {

        static OptionEntry create(String id, Component display, boolean initial) {
            record Entry(String id, Component display, boolean initial) implements OptionEntry {
            }
            return new Entry(id, display, initial);
        }

        String id();

        Component display();

        /** Chosen when the dialog opens. */
        boolean initial();
    }

    interface Builder {

        Builder width(int width);

        Builder labelVisible(boolean labelVisible);

        SingleOptionDialogInput build();
    }
}
