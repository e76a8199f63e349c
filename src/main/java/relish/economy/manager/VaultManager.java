/*
 * Stores per-block vault contents, a password and currency totals in vaults.yml, keyed by a
 * "world,x,y,z" id. An in-memory YAML tree backs everything, with lazy caches for passwords and
 * item lists in front of it. Each change updates the cache and the YAML tree, queues an async
 * snapshot write, and then resyncs the vault block's displayed item and its floating text display.
 * Item changes for one vault are serialised on a per-vault lock object. Vault data can be packed
 * under a random UUID and restored under a new id, and older YAML layouts are read and rewritten
 * in the indexed Base64 layout.
 */
package relish.economy.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Vault;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;
import org.bukkit.persistence.PersistentDataType;

import relish.economy.RelishEconomy;
import relish.economy.model.Currency;

public class VaultManager {

    // ═══════════════════════════════════════════════════════════════════════════
    // Vault state
    // ═══════════════════════════════════════════════════════════════════════════

    private static final String          NO_PASSWORD                 = "";
    private final RelishEconomy          plugin;
    /**
     * Both the save target and the monitor that async writers hold while comparing snapshot
     * numbers and writing.
     */
    private final File                   dataFile;
    /**
     * YAML tree that every read and write goes through; saveAsync serialises it to a string under
     * the instance lock, and the file on disk only changes through that path.
     */
    private       YamlConfiguration      data;
    /** Snapshots taken for saving, and the newest one written (guarded by dataFile). */
    private       long                   snapshotsTaken;
    private       long                   snapshotWritten;
    /**
     * Membership alone, together with the config switch, decides whether updateVaultHologram shows
     * text for a vault.
     */
    private final Set<String> hoveredVaults = ConcurrentHashMap.newKeySet();

    /**
     * Only edits the set; the hologram changes once updateVaultHologram or syncVaultDisplay runs
     * for this vault.
     */
    public void setHovered(String vaultId, boolean hovered) {
        if (hovered) hoveredVaults.add(vaultId);
        else hoveredVaults.remove(vaultId);

    }

    public boolean isHovered(String vaultId) {
        return hoveredVaults.contains(vaultId);
    }
    /**
     * Filled lazily by getPassword, overwritten by setPassword, and cleared on delete, pack and
     * restore so the next read goes back to the YAML.
     */
    private final Map<String, String>    passwordCache               = new ConcurrentHashMap<>();
    /**
     * Holds the live lists; getStoredItems hands out the cached list itself, so in-place edits
     * change the cache, and only persistItems or saveVaultItems write them to YAML.
     */
    private final Map<String, List<ItemStack>> itemCache             = new ConcurrentHashMap<>();
    /**
     * One monitor object per vault id, created on first use and kept for the life of the manager.
     */
    private final Map<String, Object>    itemLocks                   = new ConcurrentHashMap<>();

    // ═══════════════════════════════════════════════════════════════════════════
    // Constructor and basic vault helpers
    // ═══════════════════════════════════════════════════════════════════════════

    public VaultManager(RelishEconomy plugin) {
        // The data folder supplies the location of vaults.yml.
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "vaults.yml");
        // Must run before anything else, since data stays null until load() fills it.
        load();
    }

    /** Returns a stable vaultId string for a block location. */
    public static String vaultId(Location loc) {
        // Block coordinates keep the id stable for any point inside the block; for example, world
        // "world" at 10.7, 64, -3.2 gives "world,10,64,-4".
        return loc.getWorld().getName() + "," + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    // ─── Password ────────────────────────────────────────────────────────────

    public boolean hasPassword(String vaultId) {
        // A stored empty string means no password, so this is false for unset, blank or cleared
        // vaults.
        String pw = getPassword(vaultId);
        return pw != null && !pw.isEmpty();
    }

    public String getPassword(String vaultId) {
        // The YAML default is cached too, so a vault with no password is also looked up only once.
        return passwordCache.computeIfAbsent(vaultId,
                id -> data.getString("vaults." + id + ".password", NO_PASSWORD));
    }

    public boolean checkPassword(String vaultId, String input) {
        // A vault without a password accepts any input, including null.
        if (!hasPassword(vaultId)) return true;
        // Exact, case-sensitive match against the cached password.
        return getPassword(vaultId).equals(input);
    }

    public void setPassword(String vaultId, String password) {
        // Null or whitespace-only input clears the password, so hasPassword reports false
        // afterwards.
        String pw = (password == null || password.isBlank()) ? NO_PASSWORD : password;
        passwordCache.put(vaultId, pw);
        data.set("vaults." + vaultId + ".password", pw);
        saveAsync();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Vault balance preview / display / storage merge
    // ═══════════════════════════════════════════════════════════════════════════

    // ─── Balance (aggregate physical currency items) ─────────────────────────

    /** Returns the total value of the given currency stored in this vault. */
    public double getVaultBalance(String vaultId, String currencyName) {
        // Normalising both sides lets an alias or a different letter case match the same currency.
        String targetCurrency = normCurrency(currencyName);
        double total = 0.0;
        for (ItemStack item : getStoredItems(vaultId)) {
            // Null slots left by saveVaultItems, and items that are not currency, are skipped.
            if (item == null || !plugin.getPhysicalCurrencyManager().isPhysicalCurrency(item)) continue;
            String itemCurrency = normCurrency(plugin.getPhysicalCurrencyManager().getCurrencyType(item));
            if (!targetCurrency.equals(itemCurrency)) continue;
            // The value of one unit times the stack size; for example, a stack of 3 items worth 5
            // each adds 15.
            total += plugin.getPhysicalCurrencyManager().getCurrencyAmount(item) * item.getAmount();
        }
        return total;
    }

    /** Adds {@code amount} of {@code currencyName} to the vault as a physical currency item. */
    public void addVaultBalance(String vaultId, String currencyName, double amount) {
        // Zero and negative amounts are ignored, and a null item from the currency manager adds
        // nothing.
        if (amount <= 0) return;
        ItemStack item = plugin.getPhysicalCurrencyManager()
                .createPhysicalCurrency(currencyName, amount, "Vault");
        // The new item is appended as one stack worth the whole amount; no existing stack is
        // merged with it.
        if (item != null) addVaultItems(vaultId, List.of(item));
    }

    /** Attempts to subtract {@code amount}; returns false when not enough is stored. */
    public boolean trySubtractVaultBalance(String vaultId, String currencyName, double amount) {
        // Non-positive amounts count as a failure, not a no-op success.
        if (amount <= 0) return false;
        String targetCurrency = normCurrency(currencyName);
        // The same lock as addVaultItems and saveVaultItems, so the balance check and the edits
        // see one list state.
        synchronized (itemLock(vaultId)) {
            // Check first so the cached list is not altered when the vault is short
            if (getVaultBalance(vaultId, currencyName) + 1e-9 < amount) return false;
            List<ItemStack> stored = getStoredItems(vaultId);
            double remaining = amount;
            // Stacks are used in list order, and the 1e-9 tolerance absorbs floating-point
            // leftovers. Example: a stack of 3 units worth 5 and an amount of 12; two whole units
            // bring remaining to 2, then the third unit is broken into change worth 3.
            for (int i = 0; i < stored.size() && remaining > 1e-9; i++) {
                ItemStack item = stored.get(i);
                if (!plugin.getPhysicalCurrencyManager().isPhysicalCurrency(item)) continue;
                String itemCurrency = normCurrency(plugin.getPhysicalCurrencyManager().getCurrencyType(item));
                if (!targetCurrency.equals(itemCurrency)) continue;
                double itemValue = plugin.getPhysicalCurrencyManager().getCurrencyAmount(item);
                // An item with no value could never lower remaining, so it is skipped.
                if (itemValue <= 0) continue;
                int stackAmount = item.getAmount();
                while (stackAmount > 0 && remaining > 1e-9) {
                    if (remaining + 1e-9 >= itemValue) {
                        remaining -= itemValue;
                        stackAmount--;
                    } else {
                        // Break one unit into change worth the leftover value
                        ItemStack kept = plugin.getPhysicalCurrencyManager()
                                .createPhysicalCurrency(itemCurrency, itemValue - remaining, "Vault");
                        if (kept == null) return false;
                        kept.setAmount(1);
                        // The change goes right after the current stack; once that stack empties
                        // and is removed at index i, the change shifts to index i, and the i--
                        // keeps the loop aligned with the list.
                        stored.add(i + 1, kept);
                        stackAmount--;
                        remaining = 0;
                    }
                }
                // An emptied stack leaves the list; a partly used one keeps its reduced count.
                if (stackAmount <= 0) {
                    stored.remove(i);
                    i--;
                } else {
                    item.setAmount(stackAmount);
                }
            }
            if (remaining > 1e-9) return false;
            // Writes the edited list to YAML, queues a save and resyncs the block display.
            persistItems(vaultId, stored);
            return true;
        }
    }

    /** Subtracts {@code amount} when possible; does nothing if the vault has too little. */
    public void subtractVaultBalance(String vaultId, String currencyName, double amount) {
        // The boolean result is discarded, so callers cannot tell whether anything was taken.
        trySubtractVaultBalance(vaultId, currencyName, amount);
    }

    public Map<String, Double> getAllVaultBalances(String vaultId) {
        // One total per normalised currency name; a vault with no currency items gives an empty
        // map.
        Map<String, Double> totals = new HashMap<>();
        for (ItemStack item : getStoredItems(vaultId)) {
            if (item == null || !plugin.getPhysicalCurrencyManager().isPhysicalCurrency(item)) continue;
            String currency = normCurrency(plugin.getPhysicalCurrencyManager().getCurrencyType(item));
            totals.merge(currency,
                    plugin.getPhysicalCurrencyManager().getCurrencyAmount(item) * item.getAmount(),
                    Double::sum);
        }
        return totals;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Vault registration and item availability
    // ═══════════════════════════════════════════════════════════════════════════

    // ─── Registration ────────────────────────────────────────────────────────

    /** Returns true if any data is stored for this vault. */
    public boolean isRegisteredVault(String vaultId) {
        // Any key under the vault counts, so a password or items alone also mark it registered.
        return data.contains("vaults." + vaultId);
    }

    /** Marks a vault as registered and syncs its display. */
    public void registerVault(String vaultId) {
        // The flag is written, and a save queued, only for a vault with no data yet; the display
        // is synced on every call.
        if (!isRegisteredVault(vaultId)) {
            data.set("vaults." + vaultId + ".registered", true);
            saveAsync();
        }
        syncVaultDisplay(vaultId);
    }

    public Set<String> getRegisteredVaultIds() {
        // Only top-level keys are read, and those are the vault ids.
        ConfigurationSection section = data.getConfigurationSection("vaults");
        if (section == null) return Collections.emptySet();
        // Returns a copy, so later registrations or deletions do not change a set already
        // returned.
        return Collections.unmodifiableSet(section.getKeys(false).stream().collect(Collectors.toSet()));
    }

    // ─── Item storage ────────────────────────────────────────────────────────

    public List<ItemStack> getStoredItems(String vaultId) {
        // A cache hit returns the shared live list.
        List<ItemStack> cached = itemCache.get(vaultId);
        if (cached != null) return cached;
        // Loaded outside computeIfAbsent: a legacy migration writes back into the cache
        List<ItemStack> items = loadStoredItems(vaultId);
        // If the legacy migration in loadStoredItems already put its own list into the cache,
        // putIfAbsent returns that list, so callers always get the cached list and never a
        // detached copy.
        List<ItemStack> existing = itemCache.putIfAbsent(vaultId, items);
        return existing != null ? existing : items;
    }

    public void addVaultItems(String vaultId, List<ItemStack> items) {
        // Null or empty input returns before the lock is taken and before any save or resync.
        if (items == null || items.isEmpty()) return;
        synchronized (itemLock(vaultId)) {
            List<ItemStack> stored = getStoredItems(vaultId);
            for (ItemStack item : items) {
                if (item != null && item.getType() != Material.AIR) {
                    // Stored as clones, so later changes to the caller's stacks do not reach the
                    // vault; AIR and null entries are dropped.
                    stored.add(item.clone());
                }
            }
            persistItems(vaultId, stored);
        }
    }

    // ─── Display sync ────────────────────────────────────────────────────────

    /**
     * Synchronises the vault blockstate's displayed item and hologram
     * to reflect the current internal item list.
     */
    public void syncVaultDisplay(String vaultId) {
        // Shows the first real item as a single unit, or nothing when the vault holds only empty
        // slots.
        ItemStack display = null;
        for (ItemStack item : getStoredItems(vaultId)) {
            if (item != null && item.getType() != Material.AIR) {
                display = item.clone();
                display.setAmount(1);
                break;
            }
        }
        // The block's displayed item is set first, then lore and hologram are refreshed from the
        // same stored items.
        setVaultDisplayedItem(vaultId, display);
        updateVaultItemLore(vaultId);
        updateVaultHologram(vaultId);
    }

    /** Syncs all registered vaults. */
    public void syncAllVaults() {
        // Walks a snapshot of the registered ids taken at call time.
        for (String vaultId : getRegisteredVaultIds()) {
            syncVaultDisplay(vaultId);
        }
    }

    public void updateVaultItemLore(String vaultId) {

    }

    public void setVaultDisplayedItem(String vaultId, ItemStack item) {
        // Nothing happens when the world is not loaded, the id does not parse, or the block's
        // state is not a vault.
        Block block = getVaultBlock(vaultId);
        if (block == null) return;
        if (!(block.getState() instanceof Vault vault)) return;

        // Force the loot table and displayed loot table to empty on every sync.
        try {
            // Errors while fetching or setting the vanilla empty loot table are swallowed, so the
            // displayed item below is still set.
            NamespacedKey emptyKey  = NamespacedKey.minecraft("empty");
            LootTable     emptyLoot = Bukkit.getLootTable(emptyKey);
            if (emptyLoot != null) {
                vault.setLootTable(emptyLoot);
                vault.setDisplayedLootTable(emptyLoot);
            }
        } catch (Exception ignored) { }

        if (item == null || item.getType() == Material.AIR) {
            // An AIR stack clears the displayed item.
            vault.setDisplayedItem(new ItemStack(Material.AIR));
        } else {
            vault.setDisplayedItem(item.clone());
        }
        // Push the blockstate after we modify loot tables + displayedItem.
        vault.update(true, false);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Vault deletion and portable copy / restore
    // ═══════════════════════════════════════════════════════════════════════════

    // ─── Deletion ────────────────────────────────────────────────────────────

    /** Removes all stored vault data (items, balances, password) for this vault. */
    public void deleteVault(String vaultId) {
        // The hologram goes first, then both caches, so later reads reload from YAML where the
        // vault no longer exists and return no password and an empty item list.
        removeVaultHologram(vaultId);
        passwordCache.remove(vaultId);
        itemCache.remove(vaultId);
        // Setting the section to null removes the whole vault subtree, items, password and legacy
        // balances included.
        data.set("vaults." + vaultId, null);
        saveAsync();
    }

    // ─── Portable vault (pack / restore) ─────────────────────────────────────

    /**
     * Moves the vault data into a new portable map keyed by a random UUID,
     * then deletes the original.  Returns the portable vault ID.
     */
    public String packVault(String vaultId) {
        // The hologram is removed before the data moves.
        removeVaultHologram(vaultId);
        String portableId = UUID.randomUUID().toString();
        ConfigurationSection src = data.getConfigurationSection("vaults." + vaultId);
        if (src != null) {
            // Deep keys copy every entry at every depth into the portable subtree.
            for (String key : src.getKeys(true)) {
                data.set("portable." + portableId + "." + key, src.get(key));
            }
        }
        // If the vault had no data, a fresh id is still returned, but nothing is stored under it,
        // so hasPortableVault reports false for it.
        passwordCache.remove(vaultId);
        itemCache.remove(vaultId);
        data.set("vaults." + vaultId, null);
        saveAsync();
        return portableId;
    }

    /**
     * Restores a previously packed vault into a real location.
     */
    public void restoreVault(String portableId, String newVaultId) {
        // An unknown portable id leaves everything as it was.
        ConfigurationSection src = data.getConfigurationSection("portable." + portableId);
        if (src == null) return;
        // Keys are merged into whatever data the target id already has, overwriting matching keys.
        for (String key : src.getKeys(true)) {
            data.set("vaults." + newVaultId + "." + key, src.get(key));
        }
        data.set("portable." + portableId, null);
        // Caches for the target id are dropped so the next reads pick up the restored password and
        // items.
        passwordCache.remove(newVaultId);
        itemCache.remove(newVaultId);
        saveAsync();
    }

    public boolean hasPortableVault(String portableId) {
        // True only while the packed entry exists; restoreVault removes it.
        return data.isConfigurationSection("portable." + portableId);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Private persistence helpers
    // ═══════════════════════════════════════════════════════════════════════════

    // ─── Persistence ─────────────────────────────────────────────────────────

    private void load() {
        // A missing file and folder are created empty; a failure is only logged, and loading still
        // goes ahead.
        if (!dataFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create vaults.yml: " + e.getMessage());
            }
        }
        data = YamlConfiguration.loadConfiguration(dataFile);
        plugin.debug("VaultManager: loaded vaults.yml");
    }

    /**
     * The YAML is serialised on the calling thread and numbered under the instance lock, and only
     * the string goes to the async task, so later edits to data do not affect a snapshot already
     * queued.
     */
    private void saveAsync() {
        final String yamlString;
        final long snapshot;
        synchronized (this) {
            yamlString = data.saveToString();
            snapshot = ++snapshotsTaken;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (dataFile) {
                // A newer snapshot already written is never overwritten by an older one
                if (snapshot < snapshotWritten) return;
                // Example: snapshots 1 and 2 are queued; if task 2 runs first it records 2, and
                // task 1 then sees 1 < 2 and returns without writing.
                snapshotWritten = snapshot;
                try {
                    Files.writeString(dataFile.toPath(), yamlString, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    plugin.getLogger().warning("VaultManager: failed to save vaults.yml: " + e.getMessage());
                }
            }
        });
    }

    // ─── Item serialization helpers ──────────────────────────────────────────

    /** Serialise a single ItemStack to Base64 string. */
    private static String itemToBase64(ItemStack item) {
        // Null on failure; callers skip such an item, so it is left out of the YAML.
        try {
            byte[] bytes = item.serializeAsBytes();
            return Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /** Deserialise a Base64 string back to ItemStack. */
    private static ItemStack itemFromBase64(String base64) {
        // Null for bad Base64 or bytes that cannot be deserialised.
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            return ItemStack.deserializeBytes(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the whole item list, keeping slot positions. Example: contents [coin, null, sword]
     * are cached as the same three entries and stored under YAML keys 0 and 2.
     */
    public void saveVaultItems(String vaultId, ItemStack[] contents) {
        synchronized (itemLock(vaultId)) {
            // Update in-memory cache
            List<ItemStack> list = new ArrayList<>();
            for (ItemStack item : contents) {
                if (item != null && item.getType() != Material.AIR) {
                    list.add(item.clone());
                } else {
                    list.add(null);
                }
            }
            // A new list replaces the cached one, so a list handed out earlier by getStoredItems
            // is no longer the live one.
            itemCache.put(vaultId, list);

            // Persist as indexed Base64 strings
            String path = "vaults." + vaultId + ".items";
            // The old items subtree is cleared first, so slots emptied since the last save do not
            // survive.
            data.set(path, null);
            for (int i = 0; i < contents.length; i++) {
                ItemStack item = contents[i];
                if (item != null && item.getType() != Material.AIR) {
                    String b64 = itemToBase64(item);
                    if (b64 != null) data.set(path + "." + i, b64);
                }
            }
            // Clear legacy balances key
            data.set("vaults." + vaultId + ".balances", null);

            saveAsync();
            // Called while the lock is still held, so the display reflects this save.
            syncVaultDisplay(vaultId);
        }
    }

    /**
     * Both callers hold the vault's item lock; list indexes become the YAML keys, so null and AIR
     * entries leave gaps.
     */
    private void persistItems(String vaultId, List<ItemStack> items) {
        String path = "vaults." + vaultId + ".items";
        data.set(path, null);
        for (int i = 0; i < items.size(); i++) {
            ItemStack item = items.get(i);
            if (item != null && item.getType() != Material.AIR) {
                String b64 = itemToBase64(item);
                if (b64 != null) data.set(path + "." + i, b64);
            }
        }
        // Legacy key no longer used
        data.set("vaults." + vaultId + ".balances", null);
        saveAsync();
        syncVaultDisplay(vaultId);
    }

    /**
     * Reads one of three layouts in priority order and always returns a new mutable list, empty
     * when the section is null or holds nothing usable.
     */
    private List<ItemStack> loadStoredItemsFromSection(ConfigurationSection section) {
        List<ItemStack> items = new ArrayList<>();
        if (section == null) return items;

        // ── Priority 1: indexed Base64 strings ──────────────────────────────
        ConfigurationSection itemSection = section.getConfigurationSection("items");
        if (itemSection != null) {
            // Determine max slot index so we can build a correctly-sized array
            int maxSlot = -1;
            // Non-numeric keys are ignored when finding the highest slot.
            for (String key : itemSection.getKeys(false)) {
                try { int s = Integer.parseInt(key); if (s > maxSlot) maxSlot = s; }
                catch (NumberFormatException ignored) {}
            }
            if (maxSlot >= 0) {
                // The array is sized to the highest slot plus one so gaps stay null; keys 0 and 4
                // give five entries, three of them null.
                ItemStack[] array = new ItemStack[maxSlot + 1];
                for (String key : itemSection.getKeys(false)) {
                    try {
                        int slot = Integer.parseInt(key);
                        Object raw = itemSection.get(key);
                        ItemStack stack = null;
                        if (raw instanceof String b64str) {
                            stack = itemFromBase64(b64str);
                        } else if (raw instanceof ItemStack legacyStack) {
                            // Legacy format: plain ItemStack objects stored by YAML
                            stack = legacyStack.clone();
                        } else {
                            // Try getItemStack() as last resort
                            try { stack = itemSection.getItemStack(key); } catch (Exception ignored) {}
                        }
                        if (stack != null) array[slot] = stack;
                    } catch (NumberFormatException ignored) {}
                }
                // Null gaps are kept, so slot positions survive a round trip through
                // saveVaultItems.
                for (ItemStack s : array) items.add(s);
                return items;
            }
        }

        // ── Fallback A: old flat list (items: - [stack…]) ────────────────────
        List<?> rawItems = section.getList("items");
        // An empty list falls through to the balances layout.
        if (rawItems != null && !rawItems.isEmpty()) {
            for (Object raw : rawItems) {
                if (raw instanceof ItemStack stack) {
                    items.add(stack.clone());
                } else if (raw instanceof String b64str) {
                    ItemStack stack = itemFromBase64(b64str);
                    if (stack != null) items.add(stack);
                }
            }
            return items;
        }

        // ── Fallback B: old balances section ─────────────────────────────────
        ConfigurationSection balanceSection = section.getConfigurationSection("balances");
        if (balanceSection != null) {
            // Each positive balance becomes one currency item of that value; for example, a
            // balance of 25 under some currency key becomes a single item worth 25.
            for (String key : balanceSection.getKeys(false)) {
                double value = balanceSection.getDouble(key, 0.0);
                if (value <= 0) continue;
                ItemStack stack = plugin.getPhysicalCurrencyManager()
                        .createPhysicalCurrency(key, value, "Vault");
                if (stack != null) items.add(stack);
            }
        }
        return items;
    }

    private List<ItemStack> loadStoredItems(String vaultId) {
        ConfigurationSection section = data.getConfigurationSection("vaults." + vaultId);
        // The section may be null, which gives an empty list.
        List<ItemStack> items = loadStoredItemsFromSection(section);

        // If a legacy balances section is present, rewrite the items in the indexed format now.
        if (section != null && section.contains("balances") && !items.isEmpty()) {
            // saveVaultItems takes the lock, puts its own new list into itemCache, clears balances
            // and resyncs the display; getStoredItems then returns that cached list through
            // putIfAbsent.
            saveVaultItems(vaultId, items.toArray(new ItemStack[0]));
        }
        return items;
    }

    // ─── Portable vault queries ───────────────────────────────────────────────

    public List<ItemStack> getPortableStoredItems(String portableId) {
        // Read-only: no cache, no migration, and each call builds a new list.
        ConfigurationSection section = data.getConfigurationSection("portable." + portableId);
        return loadStoredItemsFromSection(section);
    }

    // ─── Balance helpers (portable) ──────────────────────────────────────────

    public Map<String, Double> getPortableVaultBalances(String portableId) {
        // Same totals as getAllVaultBalances, but read from a packed entry.
        Map<String, Double> totals = new HashMap<>();
        for (ItemStack item : getPortableStoredItems(portableId)) {
            if (item == null || !plugin.getPhysicalCurrencyManager().isPhysicalCurrency(item)) continue;
            String currency = normCurrency(plugin.getPhysicalCurrencyManager().getCurrencyType(item));
            totals.merge(currency,
                    plugin.getPhysicalCurrencyManager().getCurrencyAmount(item) * item.getAmount(),
                    Double::sum);
        }
        return totals;
    }

    /**
     * One line per map entry, in the map's iteration order; an empty map gives an empty list.
     */
    public List<Component> getBalanceLoreComponents(Map<String, Double> balances) {
        List<Component> balanceLore = new ArrayList<>();
        if (!balances.isEmpty()) {
            for (Map.Entry<String, Double> entry : balances.entrySet()) {
                Currency curr = plugin.getCurrencyManager().getCurrency(entry.getKey());
                String symbol = curr != null ? curr.getSymbol() : "";
                String color = curr != null ? curr.getColor() : "<yellow>";
                // An unknown currency key is shown with its first letter capitalised, e.g. "gems"
                // becomes "Gems".
                String name = curr != null ? curr.getDisplayName() : entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1);
                // With '.' as the decimal mark, 1234.5 becomes "1,234.50", while 1500.0 becomes
                // "1,500.00" and then "1,500".
                String formattedAmount = String.format("%,.2f", entry.getValue());
                if (formattedAmount.endsWith(".00")) formattedAmount = formattedAmount.substring(0, formattedAmount.length() - 3);

                balanceLore.add(plugin.getMessageUtil().deserialize(color + symbol + " " + name + "<gray>: <white>" + formattedAmount));
            }
        }
        return balanceLore;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Small internal utilities
    // ═══════════════════════════════════════════════════════════════════════════

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private Object itemLock(String vaultId) {
        // computeIfAbsent on the concurrent map is atomic, so threads asking for the same vault
        // get the same monitor.
        return itemLocks.computeIfAbsent(vaultId, id -> new Object());
    }

    private String normCurrency(String name) {
        // Null or blank names all map to "default".
        if (name == null || name.isBlank()) return "default";
        try {
            // Uses the currency manager's canonical name, falling back to lower case when it
            // returns null or throws.
            String canonical = plugin.getCurrencyManager().getCanonicalCurrencyName(name);
            return canonical != null ? canonical : name.toLowerCase();
        } catch (Exception e) {
            return name.toLowerCase();
        }
    }

    // ─── Hologram helpers ─────────────────────────────────────────────────────

    /**
     * Reconstructs the Block for a registered vault ID.
     * Vault IDs are encoded as "worldName,x,y,z".
     */
    public Block getVaultBlock(String vaultId) {
        // Reverses vaultId: the first three commas split off the world name and coordinates.
        String[] parts = vaultId.split(",", 4);
        if (parts.length != 4) return null;
        org.bukkit.World world = org.bukkit.Bukkit.getWorld(parts[0]);
        // Null when the world is not loaded or a coordinate does not parse as an integer.
        if (world == null) return null;
        try {
            int x = Integer.parseInt(parts[1]);
            int y = Integer.parseInt(parts[2]);
            int z = Integer.parseInt(parts[3]);
            return world.getBlockAt(x, y, z);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Shows, updates, or removes the balance hologram above the vault block.
     * Should be called whenever vault balances change.
     */
    public void updateVaultHologram(String vaultId) {
        Block block = getVaultBlock(vaultId);
        if (block == null) return;

        // Centres the text over the block, 1.3 blocks above its base; removeVaultHologram uses the
        // same offset so both find the same entity.
        org.bukkit.Location loc = block.getLocation().add(0.5, 1.3, 0.5);
        TextDisplay existing = findHologramEntity(loc);

        // If holograms are disabled in config, always remove any existing one immediately.
        boolean enabled = plugin.getConfig().getBoolean("vault.show-hologram", true);
        // Text shows only when holograms are enabled and the vault is hovered; otherwise any
        // existing hologram is removed.
        if (enabled && isHovered(vaultId)) {
            Map<String, Double> balances = getAllVaultBalances(vaultId);
            // A hovered vault with no currency items shows no hologram.
            if (balances.isEmpty()) {
                if (existing != null) existing.remove();
                return;
            }


            java.util.List<String> lines = new java.util.ArrayList<>();
            for (Map.Entry<String, Double> entry : balances.entrySet()) {
                String rawName = entry.getKey();
                double amount = entry.getValue();
                relish.economy.model.Currency curr = plugin.getCurrencyManager()
                        .getCurrency(rawName);
                String symbol = curr != null ? curr.getSymbol() : "";
                String color = curr != null ? curr.getColor() : "<yellow>";
                String displayName = curr != null ? curr.getDisplayName()
                        : rawName.substring(0, 1).toUpperCase() + rawName.substring(1);
                String formattedAmount = String.format("%,.2f", amount);
                if (formattedAmount.endsWith(".00"))
                    formattedAmount = formattedAmount.substring(0, formattedAmount.length() - 3);

                lines.add(color + symbol + " " + displayName + "<gray>: <white>" + formattedAmount);
            }

            // Lines are joined with newlines into one markup string, deserialised by the plugin's
            // message util as a single component.
            String text = String.join("\n", lines);
            net.kyori.adventure.text.Component component = plugin.getMessageUtil().deserialize(text);

            if (existing != null) {
                // An existing hologram is updated in place instead of being respawned.
                existing.text(component);
            } else {
                NamespacedKey holoKey = new NamespacedKey(plugin, "vault_hologram");
                try {
                    loc.getWorld().spawn(loc, TextDisplay.class, d -> {
                        d.text(component);
                        d.setBillboard(Display.Billboard.CENTER);
                        // The key marks the entity as a vault hologram, and its value holds the
                        // vault id; findHologramEntity and cleanupAllHolograms check only that the
                        // key is present.
                        d.getPersistentDataContainer().set(holoKey, PersistentDataType.STRING, vaultId);
                        // Persistent, so the entity is saved with its chunk; cleanupAllHolograms
                        // removes such entities across loaded worlds.
                        d.setPersistent(true);
                        d.setShadowed(true);
                        // Fully transparent background; errors while spawning are ignored, so the
                        // vault simply has no hologram.
                        d.setBackgroundColor(org.bukkit.Color.fromARGB(0, 0, 0, 0));
                    });
                } catch (Exception ignored) {}
            }

        } else {
            if (existing != null) existing.remove();
        }
    }

    /**
     * Returns the first tagged TextDisplay within 0.2 blocks on each axis, whatever vault id it
     * stores, and null on any error.
     */
    private TextDisplay findHologramEntity(org.bukkit.Location loc) {
        NamespacedKey holoKey = new NamespacedKey(plugin, "vault_hologram");
        try {
            for (org.bukkit.entity.Entity e : loc.getWorld().getNearbyEntities(loc, 0.2, 0.2, 0.2)) {
                if (e instanceof TextDisplay td && td.getPersistentDataContainer().has(holoKey,  PersistentDataType.STRING)) {
                    return td;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Removes a vault hologram. */
    public void removeVaultHologram(String vaultId) {
        // Nothing happens if the block cannot be resolved from the id.
        Block block = getVaultBlock(vaultId);
        if (block == null) return;

        org.bukkit.Location loc = block.getLocation().add(0.5, 1.3, 0.5);
        TextDisplay existing = findHologramEntity(loc);
        if (existing != null) {
            existing.remove();
        }
    }

    /**
     * Removes all vault holograms globally.
     */
    public void cleanupAllHolograms() {
        // Checks every TextDisplay in each loaded world and removes those carrying the key; errors
        // stop the sweep without being reported.
        NamespacedKey holoKey = new NamespacedKey(plugin, "vault_hologram");
        try {
            for (org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
                for (TextDisplay td : world.getEntitiesByClass(TextDisplay.class)) {
                    if (td.getPersistentDataContainer().has(holoKey, PersistentDataType.STRING)) {
                        td.remove();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
