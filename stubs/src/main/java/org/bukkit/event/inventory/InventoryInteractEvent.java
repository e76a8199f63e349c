// Stand-in for the Paper/Bukkit API class org.bukkit.event.inventory.InventoryInteractEvent: a player acting in a view;
// cancelling it denies the result.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private Event.Result result = Event.Result.DEFAULT;

    protected InventoryInteractEvent(InventoryView transaction) {
        super(transaction);
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public void setResult(Event.Result result) {
        this.result = result;
    }

    @Override
    public boolean isCancelled() {
        return result == Event.Result.DENY;
    }

    public void setCancelled(boolean cancel) {
        result = cancel ? Event.Result.DENY : Event.Result.DEFAULT;
    }
}
