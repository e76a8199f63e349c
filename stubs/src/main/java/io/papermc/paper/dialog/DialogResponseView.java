// Stand-in for the Paper API type io.papermc.paper.dialog.DialogResponseView: the values of a dialog's inputs
// when a button is pressed (only the members RelishEconomy calls).
package io.papermc.paper.dialog;

public interface DialogResponseView {

    /** A text input's text or a single-option input's chosen option id; null for an unknown key. */
    String getText(String key);
}
