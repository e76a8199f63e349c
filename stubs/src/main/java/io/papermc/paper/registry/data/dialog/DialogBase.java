// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.DialogBase: a dialog's title, body and
// inputs (only the members RelishEconomy and standin.Dialogs call).
package io.papermc.paper.registry.data.dialog;

import java.util.List;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import net.kyori.adventure.text.Component;

public interface DialogBase {

    static Builder builder(Component title) {
        class Values implements Builder {
            private boolean canCloseWithEscape = true;
            private List<DialogBody> body = List.of();
            private List<DialogInput> inputs = List.of();

            @Override
            public Builder canCloseWithEscape(boolean canCloseWithEscape) {
                this.canCloseWithEscape = canCloseWithEscape;
                return this;
            }

            @Override
            public Builder body(List<? extends DialogBody> body) {
                this.body = List.copyOf(body);
                return this;
            }

            @Override
            public Builder inputs(List<? extends DialogInput> inputs) {
                this.inputs = List.copyOf(inputs);
                return this;
            }

            @Override
            public DialogBase build() {
                record Built(Component title, boolean canCloseWithEscape, List<DialogBody> body,
                        List<DialogInput> inputs) implements DialogBase {
                }
                return new Built(title, canCloseWithEscape, body, inputs);
            }
        }
        return new Values();
    }

    Component title();

    List<DialogBody> body();

    List<DialogInput> inputs();

    interface Builder {

        Builder canCloseWithEscape(boolean canCloseWithEscape);

        Builder body(List<? extends DialogBody> body);

        Builder inputs(List<? extends DialogInput> inputs);

        DialogBase build();
    }
}
