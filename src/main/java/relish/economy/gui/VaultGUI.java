/*
 * Shows a vault's stored items in a chest-style inventory with a button row, and can turn a placed
 * vault into a portable item. openVerified checks feature access, builds the inventory with stored
 * items in slots 0-44 and buttons in 45-53, then records the inventory and a session per player
 * UUID. handleButtonClick and handleClose read those two maps: closing copies slots 0-44 back to
 * storage, while the take-vault button saves, packs the vault under a portable id and replaces the
 * block with air. The constructor also registers a shaped crafting recipe whose result is the
 * tagged item from createVaultItem.
 */
package relish.economy.gui;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import relish.economy.RelishEconomy;
import relish.economy.util.ItemBuilder;

public class VaultGUI {

   /**
    * Marker written as byte 1 on every item from createVaultItem; isVaultItem tests for it.
    */
   public final NamespacedKey vaultItemKey;
   public final NamespacedKey vaultOwnerKey;
   /** Stores the portable vault id on a vault item. */
   public final NamespacedKey portableVaultKey;

   private final RelishEconomy plugin;
   /**
    * The inventory each player currently has open, keyed by UUID; isVaultInventory recognises a
    * vault GUI only by membership in these values.
    */
   private final Map<UUID, Inventory> openInventories = new ConcurrentHashMap<>();
   /**
    * The vault id behind each open GUI; handleButtonClick ignores clicks without an entry, and
    * handleClose saves only when both this map and openInventories hold the player.
    */
   private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

   private static class Session {
      String vaultId;

      Session(final String vaultId) {
         this.vaultId = vaultId;
      }
   }

   /**
    * The keys are assigned before registerCraftingRecipe because the recipe result is built by
    * createVaultItem, which writes vaultItemKey.
    */
   public VaultGUI(final RelishEconomy plugin) {
      this.plugin = plugin;
      this.vaultItemKey = new NamespacedKey(plugin, "vault_item");
      this.vaultOwnerKey = new NamespacedKey(plugin, "vault_owner");
      this.portableVaultKey = new NamespacedKey(plugin, "portable_vault_id");
      registerCraftingRecipe();
   }

   /**
    * Returns silently when the license check denies the feature; size and title come from the GUI
    * config, with 54 slots by default.
    */
   public void openVerified(final Player player, final String vaultId) {
      if (!this.plugin.getLicenseManager().checkFeatureAccess(player, "physical_currency")) return;

      final int size = this.plugin.getGUIConfigManager().getConfigInt("vault-gui.size", 54);
      final String title = this.plugin.getGUIConfigManager().getConfigString("vault-gui.title", "<#fdb833><bold>⚙ Personal Vault");
      final Inventory inv = Bukkit.createInventory(null, size,
            this.plugin.getMessageUtil().deserialize(title));

      // Render stored items in slots 0-44
      final List<ItemStack> stored = this.plugin.getVaultManager().getStoredItems(vaultId);
      // Capped at 45 so stored items never reach the button row; null entries leave their slot
      // empty, and each item is cloned so edits in the GUI don't touch the list's own objects.
      for (int i = 0; i < Math.min(stored.size(), 45); i++) {
         final ItemStack item = stored.get(i);
         if (item != null) inv.setItem(i, item.clone());
      }
      // Render buttons in slots 45-53
      renderButtons(inv);

      // Both maps are filled before the inventory is shown, so the GUI is already recognised by
      // isVaultInventory once it opens.
      this.openInventories.put(player.getUniqueId(), inv);
      this.sessions.put(player.getUniqueId(), new Session(vaultId));
      this.plugin.getVaultManager().syncVaultDisplay(vaultId);

      player.openInventory(inv);
      this.playVaultSound(player, "open");
   }

   private void renderButtons(final Inventory inv) {
      // Take Vault button
      setSimpleBtn(inv, "take-vault", 47);
      // Change Password button
      setSimpleBtn(inv, "change-password", 49);
      // Close button
      setSimpleBtn(inv, "close", 51);
      // Fill remaining slots with gray glass
      final ItemStack pane = ItemBuilder.createSimpleButton(Material.GRAY_STAINED_GLASS_PANE,
            " ", List.of(), this.plugin.getMessageUtil());
      // Runs after the buttons so glass only fills the gaps; a button whose configured slot was
      // rejected leaves its default slot to glass.
      for (int i = 45; i < 54; i++) {
         if (inv.getItem(i) == null) inv.setItem(i, pane);
      }
   }

   /**
    * Reads material, name, lore and slot under vault-gui.buttons.<key>, falling back to STONE, the
    * key itself as the name, and the given slot; a slot outside 45-53, for example 10, places
    * nothing, so a button can't cover stored items.
    */
   private void setSimpleBtn(final Inventory inv, final String key, final int defaultSlot) {
      final String path = "vault-gui.buttons." + key;
      final org.bukkit.Material mat = this.plugin.getGUIConfigManager().getConfigMaterial(path + ".material", org.bukkit.Material.STONE);
      final String name = this.plugin.getGUIConfigManager().getConfigString(path + ".name", key);
      final List<String> lore = this.plugin.getGUIConfigManager().getConfigStringList(path + ".lore");
      final int slot = this.plugin.getGUIConfigManager().getConfigInt(path + ".slot", defaultSlot);
      if (slot >= 45 && slot < 54) {
         inv.setItem(slot, ItemBuilder.createButton(mat, name, lore, this.plugin.getMessageUtil(), Map.of()));
      }
   }

   /**
    * Button slots are re-read with the same defaults used when rendering so clicks match what was
    * drawn; close is tested first, so if two buttons are configured to one slot, close wins.
    */
   public void handleButtonClick(final Player player, final int slot) {
      final Session session = this.sessions.get(player.getUniqueId());
      if (session == null) return;

      final int takeVaultSlot = this.plugin.getGUIConfigManager().getConfigInt("vault-gui.buttons.take-vault.slot", 47);
      final int changePasswordSlot = this.plugin.getGUIConfigManager().getConfigInt("vault-gui.buttons.change-password.slot", 49);
      final int closeSlot = this.plugin.getGUIConfigManager().getConfigInt("vault-gui.buttons.close.slot", 51);

      if (slot == closeSlot) {
         this.playVaultSound(player, "close");
         player.closeInventory();
      } else if (slot == changePasswordSlot) {
         // The vault GUI is closed before the password GUI opens for the same vault id.
         player.closeInventory();
         this.plugin.getVaultPasswordGUI().open(player, true, session.vaultId);
      } else if (slot == takeVaultSlot) {
         // Save current items, then pick up the block as a portable item
         final Block block = this.plugin.getVaultManager().getVaultBlock(session.vaultId);
         if (block != null) {
            // Without a block the session stays, so closing saves the items as usual
            final Inventory inv = this.openInventories.remove(player.getUniqueId());
            this.sessions.remove(player.getUniqueId());
            final Location loc = block.getLocation();
            // Save items from inventory before packing
            if (inv != null) {
               // Only slots 0-44 are copied, keeping the button items out of storage.
               final ItemStack[] storageContents = new ItemStack[45];
               System.arraycopy(inv.getContents(), 0, storageContents, 0, 45);
               this.plugin.getVaultManager().saveVaultItems(session.vaultId, storageContents);
            }
            // Pack the vault into a portable vault
            final String portableId = this.plugin.getVaultManager().packVault(session.vaultId);
            final ItemStack vaultItem = this.createVaultItem(portableId);
            // addItem returns whatever didn't fit; those stacks are dropped at the block's
            // location, so a full inventory still gets the vault item on the ground.
            final java.util.Map<Integer, ItemStack> leftovers = player.getInventory().addItem(vaultItem);
            leftovers.values().forEach(leftover -> loc.getWorld().dropItemNaturally(loc, leftover));
            // The block is cleared only after the vault has been packed and the item handed out.
            block.setType(Material.AIR);
            player.sendMessage(this.plugin.getMessageUtil().deserialize(
                  "<green>✔ <gray>Vault picked up. Items and PIN are stored inside."));
            this.playVaultSound(player, "deactivate");
         }
         player.closeInventory();
      }
   }

   /** Returns true if 'inv' is an open vault GUI. */
   public boolean isVaultInventory(final Inventory inv) {
      // containsValue scans every open GUI and compares with equals.
      return inv != null && this.openInventories.containsValue(inv);
   }

   /** No deposit slot concept in view mode. */
   public boolean isDepositSlot(final int slot) { return false; }

   /** Delegates to physical manager deposit check. */
   public boolean isDepositItem(final ItemStack item) {
      return this.plugin.getPhysicalCurrencyManager().isDepositCurrency(item);
   }

   /**
    * No-op.
    */
   public void handleClick(final Player player, final int slot, final boolean rightClick) {
      // No-op; items are interacted with directly in-inventory
   }

   /**
    * No-op: items live directly in the GUI inventory, no deposit staging.
    */
   public boolean movePlayerItemToDepositSlots(final Player player, final int sourceSlot) {
      return false;
   }

   /**
    * Called on close. Saves the full inventory contents (slots 0-44) back to storage.
    */
   public void handleClose(final Player player) {
      // Entries are removed first, then saved; if either is gone, as after take-vault, the method
      // returns without saving or playing a sound.
      final UUID id = player.getUniqueId();
      final Inventory inv = this.openInventories.remove(id);
      final Session session = this.sessions.remove(id);
      if (inv == null || session == null) return;

      // Save items from slots 0-44
      final ItemStack[] storageContents = new ItemStack[45];
      System.arraycopy(inv.getContents(), 0, storageContents, 0, 45);
      this.plugin.getVaultManager().saveVaultItems(session.vaultId, storageContents);

      this.playVaultSound(player, "close");
   }

   /** No-op in the physical vault GUI. */
   public void refresh(final Player player) {
      // No balance slot in physical vault GUI
   }

   /** Returns true if this item carries the vault_item PDC tag. */
   public boolean isVaultItem(final ItemStack item) {
      // Null and AIR count as not a vault item; otherwise the item needs meta carrying the byte
      // tag.
      if (item == null || item.getType() == Material.AIR) return false;
      final ItemMeta meta = item.getItemMeta();
      return meta != null && meta.getPersistentDataContainer().has(this.vaultItemKey, PersistentDataType.BYTE);
   }

   // ----- Sounds -----
   private void playVaultSound(final Player player, final String action) {
      // An unset key yields the empty default, so nothing plays; the name is upper-cased with the
      // root locale, for example "ui_button_click" becomes "UI_BUTTON_CLICK", and a name with no
      // matching Sound is only logged at debug level.
      final String soundName = this.plugin.getGUIConfigManager().getConfigString("sounds.vault." + action, "");
      if (soundName.isBlank()) return;
      try {
         player.playSound(player.getLocation(), Sound.valueOf(soundName.toUpperCase(Locale.ROOT)),
               this.plugin.getGUIConfigManager().getSoundVolume(), this.plugin.getGUIConfigManager().getSoundPitch());
      } catch (IllegalArgumentException e) { this.plugin.debug("Vault sound not available: " + soundName); }
   }

   // ----- Crafting Recipe -----
   private void registerCraftingRecipe() {
      // Registration stops early when disabled (enabled by default) or when the shape isn't
      // exactly three rows.
      if (!this.plugin.getConfig().getBoolean("vault.crafting.enabled", true)) return;
      final List<String> shape = this.plugin.getConfig().getStringList("vault.crafting.shape");
      if (shape == null || shape.size() != 3) { this.plugin.getLogger().warning("[Vault] Invalid crafting shape."); return; }
      // Amount is clamped to 1..64, so 0 gives 1 and 100 gives 64.
      final int amount = Math.max(1, Math.min(64, this.plugin.getConfig().getInt("vault.crafting.amount", 1)));
      final ItemStack result = createVaultItem(); result.setAmount(amount);
      final NamespacedKey key = new NamespacedKey(this.plugin, "vault_block");
      // Any recipe already under this key is removed first, so registering again replaces it
      // instead of clashing.
      this.plugin.getServer().removeRecipe(key);
      final ShapedRecipe recipe = new ShapedRecipe(key, result);
      recipe.shape(shape.get(0), shape.get(1), shape.get(2));
      final ConfigurationSection ingredients = this.plugin.getConfig().getConfigurationSection("vault.crafting.ingredients");
      if (ingredients == null) { this.plugin.getLogger().warning("[Vault] Missing vault.crafting.ingredients."); return; }
      // Keys that aren't a single character are skipped; one unknown material aborts the whole
      // registration, leaving no recipe added.
      for (final String symbol : ingredients.getKeys(false)) {
         if (symbol.length() != 1) continue;
         try { recipe.setIngredient(symbol.charAt(0), Material.valueOf(ingredients.getString(symbol, "").toUpperCase(Locale.ROOT))); }
         catch (IllegalArgumentException e) { this.plugin.getLogger().warning("[Vault] Bad ingredient: " + ingredients.getString(symbol)); return; }
      }
      this.plugin.getServer().addRecipe(recipe);
      this.plugin.debug("Vault crafting recipe registered.");
   }

   /**
    * Plain vault item with no portable id and so no balance lore.
    */
   public ItemStack createVaultItem() { return createVaultItem(null); }

   /**
    * Name and lore come from plugin config; when a non-blank portable id is given it is stored on
    * the item, and its balances are appended after a separator line only when both the balance map
    * and the lore built from it are non-empty.
    */
   public ItemStack createVaultItem(final String portableId) {
      final ItemStack item = new ItemStack(Material.VAULT);
      final ItemMeta meta = item.getItemMeta();
      if (meta != null) {
         meta.displayName(this.plugin.getMessageUtil().deserialize(this.plugin.getConfig().getString("vault.item-name", "<#fdb833><bold>Personal Vault")));
         final List<String> lore = this.plugin.getConfig().getStringList("vault.item-lore");
         final List<net.kyori.adventure.text.Component> loreComponents = new java.util.ArrayList<>();
         for (final String line : lore) loreComponents.add(this.plugin.getMessageUtil().deserialize(line));
         meta.getPersistentDataContainer().set(this.vaultItemKey, PersistentDataType.BYTE, (byte) 1);
         if (portableId != null && !portableId.isBlank()) {
            meta.getPersistentDataContainer().set(this.portableVaultKey, PersistentDataType.STRING, portableId);
            // Show the stored balances of the portable vault
            final Map<String, Double> balances = this.plugin.getVaultManager().getPortableVaultBalances(portableId);
            if (!balances.isEmpty()) {
               final List<net.kyori.adventure.text.Component> balanceLore =
                     this.plugin.getVaultManager().getBalanceLoreComponents(balances);
               if (!balanceLore.isEmpty()) {
                  loreComponents.add(this.plugin.getMessageUtil().deserialize("<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
                  loreComponents.addAll(balanceLore);
               }
            }
         }
         meta.lore(loreComponents);
         item.setItemMeta(meta);
      }
      return item;
   }

   /**
    * Upper-cases the name with the default locale and returns the fallback when no Material
    * constant matches.
    */
   private Material resolveMat(final String name, final Material fallback) {
      try { return Material.valueOf(name.toUpperCase()); } catch (IllegalArgumentException e) { return fallback; }
   }
}
