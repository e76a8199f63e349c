/*
 * Immutable holder for one custom shop entry: an id, an item template, buy and sell prices, and
 * the name of the currency the prices are in.
 */
package relish.economy.manager;

import org.bukkit.inventory.ItemStack;

public class CustomShopItem {

    private final String id;
    /**
     * getTemplate hands back this same ItemStack, so a caller that modifies it changes the
     * template.
     */
    private final ItemStack template;
    private final double buyPrice;
    private final String currency;
    private final double sellPrice;

    public CustomShopItem(String id, ItemStack template, double buyPrice, String currency, double sellPrice) {
        this.id = id;
        this.template = template;
        this.buyPrice = buyPrice;
        this.currency = currency;
        this.sellPrice = sellPrice;
    }

    public String getId() {
        return id;
    }

    public ItemStack getTemplate() {
        return template;
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public double getSellPrice() {
        return sellPrice;
    }
}
