// Stand-in for the Bukkit API class org.bukkit.util.io.BukkitObjectInputStream: reads back what
// BukkitObjectOutputStream wrote, ItemStacks included.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        return obj instanceof BukkitObjectOutputStream.SerializedItem item
                ? ItemStack.deserializeBytes(item.bytes()) : super.resolveObject(obj);
    }
}
