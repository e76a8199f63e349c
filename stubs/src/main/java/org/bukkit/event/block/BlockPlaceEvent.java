// Stand-in for the Paper/Bukkit API type org.bukkit.event.block.BlockPlaceEvent: fired after the block took its
// new type; when cancelled the server puts the old type back and keeps the item.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    protected ItemStack itemInHand;
    protected boolean cancel;

    public BlockPlaceEvent(Block placedBlock, ItemStack itemInHand) {
        super(placedBlock);
        this.itemInHand = itemInHand;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
