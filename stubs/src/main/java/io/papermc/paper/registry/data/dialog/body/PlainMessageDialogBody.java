// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody: a text body.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface PlainMessageDialogBody extends DialogBody {

    Component contents();
}
