// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.input.DialogInput: a dialog input,
// read back by its key (only the members RelishEconomy and standin.Dialogs call).
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface DialogInput {

    static SingleOptionDialogInput.Builder singleOption(String key, Component label,
            List<SingleOptionDialogInput.OptionEntry> entries) {
        class Values implements SingleOptionDialogInput.Builder {
            private int width = 200;
            private boolean labelVisible = true;

            @Override
            public SingleOptionDialogInput.Builder width(int width) {
                this.width = width;
                return this;
            }

            @Override
            public SingleOptionDialogInput.Builder labelVisible(boolean labelVisible) {
                this.labelVisible = labelVisible;
                return this;
            }

            @Override
            public SingleOptionDialogInput build() {
                record Built(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries,
                        int width, boolean labelVisible) implements SingleOptionDialogInput {
                }
                return new Built(key, label, List.copyOf(entries), width, labelVisible);
            }
        }
        return new Values();
    }

    static TextDialogInput.Builder text(String key, Component label) {
        // The builder takes no multiline setting, which Paper's text input builder offers; a text
        // field built here is always single-line.
        class Values implements TextDialogInput.Builder {
            private int width = 200;
            private boolean labelVisible = true;
            private String initial = "";
            private int maxLength = 32;

            @Override
            public TextDialogInput.Builder width(int width) {
                this.width = width;
                return this;
            }

            @Override
            public TextDialogInput.Builder labelVisible(boolean labelVisible) {
                this.labelVisible = labelVisible;
                return this;
            }

            @Override
            public TextDialogInput.Builder initial(String initial) {
                this.initial = initial;
                return this;
            }

            @Override
            public TextDialogInput.Builder maxLength(int maxLength) {
                this.maxLength = maxLength;
                return this;
            }

            @Override
            public TextDialogInput build() {
                record Built(String key, Component label, String initial, int maxLength, int width,
                        boolean labelVisible) implements TextDialogInput {
                }
                return new Built(key, label, initial, maxLength, width, labelVisible);
            }
        }
        return new Values();
    }

    String key();

    Component label();
}
