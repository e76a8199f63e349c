// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.input.TextDialogInput: a text field
// (only the members RelishEconomy and standin.Dialogs call).
package io.papermc.paper.registry.data.dialog.input;

public interface TextDialogInput extends DialogInput {

    String initial();

    /** The longest text the field takes. */
    int maxLength();

    interface Builder {

        Builder width(int width);

        Builder labelVisible(boolean labelVisible);

        Builder initial(String initial);

        Builder maxLength(int maxLength);

        TextDialogInput build();
    }
}
