// Stand-in for the Bukkit API class org.bukkit.util.io.BukkitObjectOutputStream: an ObjectOutputStream that
// writes ItemStacks in their byte form (ItemStack#serializeAsBytes).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        return obj instanceof ItemStack item ? new SerializedItem(item.serializeAsBytes()) : super.replaceObject(obj);
    }

    /** What an ItemStack becomes in the stream. */
    record SerializedItem(byte[] bytes) implements Serializable {
    }
}
