/*
 * Keeps an in-memory cache of economy accounts keyed by player UUID, backed by the plugin's
 * database, and routes every balance read and write through it. Reads go through getAccount, which
 * loads on a cache miss and, when real-time read is enabled, re-reads accounts of online players
 * once their cached copy is old enough. Writes change the cached Account in place, mark it dirty
 * and save it either at once or at most every 30 seconds, while an asynchronous timer flushes
 * whatever is still dirty. The shared dirtyAccounts and savingAccounts sets stop every loader from
 * replacing unsaved memory with a database snapshot. Balance changes fire a TransactionEvent and
 * invalidate the circulation, baltop and placeholder caches, and name lookups map typed player
 * names to UUIDs.
 */
package relish.economy.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import relish.economy.RelishEconomy;
import relish.economy.event.TransactionEvent;
import relish.economy.model.Account;
import relish.economy.model.Currency;

/**
 * Manages player accounts
 * Handles auto-save logic - saves once then accepts changes in memory
 */
public class AccountManager {
    
    private final RelishEconomy plugin;
    /**
     * The cache itself; balance methods change these Account objects in place, so a replaced entry
     * discards any change not yet saved.
     */
    private final Map<UUID, Account> accounts;
    /**
     * UUIDs whose in-memory state may differ from the database; while an id is here, no refresh
     * path overwrites its cached account.
     */
    private final Set<UUID> dirtyAccounts;
    /**
     * Wall-clock millis of the last successful save per account; drives the 30-second throttle for
     * saves that are not forced.
     */
    private final Map<UUID, Long> lastSaveTime;
    /**
     * Wall-clock millis at which a database copy was last applied or confirmed current; real-time
     * reads and the poll use it to space out reloads.
     */
    private final Map<UUID, Long> lastLoadTime;
    /**
     * Filled by setPlayerOnline and refreshOnlinePlayers; real-time reads and the refresh poll
     * only consider these ids.
     */
    private final Set<UUID> onlinePlayers;
    /**
     * UUIDs with a database write in flight; checked together with dirtyAccounts before any reload
     * is applied.
     */
    private final Set<UUID> savingAccounts;
    /**
     * Last-modified value per account, either read from the database or set after a save; the poll
     * skips a full reload when the database reports this same value.
     */
    private final Map<UUID, Long> lastKnownDbUpdate;
    /**
     * At most one scheduled baltop refresh per currency name, so a burst of balance changes leads
     * to a single database query.
     */
    private final Map<String, BukkitTask> pendingBaltopRefreshTasks;

    /**
     * A non-forced save that comes within 30000 ms of the last successful save only marks the
     * account dirty.
     */
    private static final long SAVE_INTERVAL_MS = 30000;
    /**
     * Lower bound for the poll interval; a configured 100 ms becomes 250 ms.
     */
    private static final long MIN_REFRESH_INTERVAL_MS = 250;
    /**
     * Stored names longer than this are cut to their first 32 characters.
     */
    private static final int MAX_PLAYER_NAME_LENGTH = 32;
    
    public AccountManager(RelishEconomy plugin) {
        this.plugin = plugin;
        this.accounts = new ConcurrentHashMap<>();
        this.dirtyAccounts = ConcurrentHashMap.newKeySet();
        this.lastSaveTime = new ConcurrentHashMap<>();
        this.lastLoadTime = new ConcurrentHashMap<>();
        this.onlinePlayers = ConcurrentHashMap.newKeySet();
        this.savingAccounts = ConcurrentHashMap.newKeySet();
        this.lastKnownDbUpdate = new ConcurrentHashMap<>();
        this.pendingBaltopRefreshTasks = new ConcurrentHashMap<>();

        // Each instance starts its own save and refresh timers at construction.
        startAutoSaveTask();
        startAutoRefreshTask();
    }
    
    /**
     * Returns the cached account unless a reload is due; a cache miss loads from the database and
     * seeds starting balances for a new account.
     */
    public CompletableFuture<Account> getAccount(UUID playerId) {
        boolean realTimeRead = plugin.getConfig().getBoolean("database.real-time-read", false);
        int realTimeReadIntervalMs = plugin.getConfig().getInt("database.real-time-read-interval-ms", 2000);
        // A negative interval is treated as zero, which makes every real-time read go to the
        // database.
        if (realTimeReadIntervalMs < 0) {
            realTimeReadIntervalMs = 0;
        }
        // Real-time reads apply only to players marked online; offline accounts are served from
        // the cache once loaded.
        if (realTimeRead && !isPlayerOnline(playerId)) {
            realTimeRead = false;
        }
        Account cached = accounts.get(playerId);
        if (cached != null) {
            // A pending or in-flight local write is newer than anything in the database, so the
            // cached copy is returned without a read.
            if (dirtyAccounts.contains(playerId) || savingAccounts.contains(playerId)) {
                return java.util.concurrent.CompletableFuture.completedFuture(cached);
            }
            if (realTimeRead) {
                Long lastLoad = lastLoadTime.get(playerId);
                // With the default 2000 ms, a last load 1500 ms ago serves the cache and one 2100
                // ms ago triggers a reload.
                if (lastLoad == null || System.currentTimeMillis() - lastLoad >= realTimeReadIntervalMs) {
                    return loadAccountInternal(playerId, false).thenApply(account -> {
                        // No rows in the database: the cache is kept, but the load time is still
                        // stamped so the next calls do not query again at once.
                        if (account.isNewAccount() && account.getAllBalances().isEmpty()) {
                            lastLoadTime.put(playerId, System.currentTimeMillis());
                            return cached;
                        }
                        // A change made while the refresh was in flight is newer than the database copy
                        if (dirtyAccounts.contains(playerId) || savingAccounts.contains(playerId)) {
                            return accounts.getOrDefault(playerId, cached);
                        }
                        accounts.put(playerId, account);
                        lastLoadTime.put(playerId, System.currentTimeMillis());
                        return account;
                    }).exceptionally(ex -> cached);
                }
            }
            plugin.debug("getAccount: Using " + (realTimeRead ? "recently refreshed" : "memory cached") + " account for " + playerId);
            return java.util.concurrent.CompletableFuture.completedFuture(cached);
        }

        // Unlike the refresh path, errors from this first load reach the caller through the
        // returned future.
        return loadAccountInternal(playerId, true).thenApply(account -> {
            accounts.put(playerId, account);
            lastLoadTime.put(playerId, System.currentTimeMillis());
            return account;
        });
    }

    /**
     * Shared loader for first loads and refreshes: it fills in the player name, merges currency
     * aliases, seeds starting balances when allowed, and starts a last-modified lookup for
     * existing accounts.
     */
    private CompletableFuture<Account> loadAccountInternal(UUID playerId, boolean allowInitialize) {
        plugin.debug("getAccount: Loading from database for " + playerId + (allowInitialize ? "" : " (refresh)"));

        return plugin.getDatabase().loadAccount(playerId).thenApply(account -> {
            plugin.debug("getAccount: Loaded account from DB - isNew: " + account.isNewAccount());
            // The name comes from the server's player data; this call stores it on the account but
            // does not save it.
            updateAccountPlayerName(account, resolveKnownPlayerName(playerId), false);
            normalizeAccountBalances(account);

            // Only first loads pass true, so a refresh never seeds starting balances into an
            // account with no database rows.
            if (allowInitialize && account.isNewAccount()) {
                plugin.debug("getAccount: New account detected, applying starting balances");
                for (Currency currency : plugin.getCurrencyManager().getAllCurrencies()) {
                    double currentBalance = account.getBalance(currency.getName());
                    double startingBalance = currency.getStartingBalance();
                    // The starting balance is added to whatever the load returned, e.g. 0 plus a
                    // starting 100 gives 100; with decimals disabled, 12.7 would become 12.
                    double newBalance = applyCurrencyPrecision(currency.getName(), currentBalance + startingBalance);
                    plugin.debug("getAccount: Currency " + currency.getName() +
                              " - current: " + currentBalance +
                              ", starting: " + startingBalance +
                              ", new: " + newBalance);
                    account.setBalance(currency.getName(), newBalance);
                }
                // Written straight to the database, outside the dirty, saving and last-save
                // tracking.
                plugin.getDatabase().saveAccount(account);
            } else if (!account.isNewAccount()) {
                for (Currency currency : plugin.getCurrencyManager().getAllCurrencies()) {
                    double balance = account.getBalance(currency.getName());
                    plugin.debug("getAccount: Existing account - Currency " + currency.getName() + " balance: " + balance);
                }
                if (updateAccountPlayerName(account, resolveKnownPlayerName(playerId), false)) {
                    saveAccount(account, true);
                }
            }

            if (!account.isNewAccount()) {
                // Runs in the background; the returned account does not wait for this lookup to
                // finish.
                plugin.getDatabase().getAccountLastModified(playerId).thenAccept(lastMod -> {
                    if (lastMod != null) {
                        lastKnownDbUpdate.put(playerId, lastMod);
                    }
                });
            }

            return account;
        });
    }
    
    /**
     * Resolves the typed name to a UUID, loads that account and stores the server's spelling of
     * the name when it differs.
     */
    public CompletableFuture<Account> getAccount(String playerName) {
        ResolvedPlayer resolved = resolvePlayerByName(playerName);
        if (resolved != null) {
            return getAccount(resolved.uuid).thenApply(account -> {
                if (account != null && updateAccountPlayerName(account, resolved.name, false)) {
                    saveAccount(account, true);
                }
                return account;
            });
        }
        
        // Names that cannot be resolved complete with null, so callers must check for it.
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    /**
     * Throttled save; within 30 seconds of the last save this only marks the account dirty.
     */
    public void saveAccount(Account account) {
        saveAccountFuture(account, false);
    }
    
    public void saveAccount(Account account, boolean force) {
        saveAccountFuture(account, force);
    }

    /**
     * Saves the account and returns the write's future; a throttled call returns an already
     * completed future and leaves the write to a later save or the auto-save.
     */
    public java.util.concurrent.CompletableFuture<Void> saveAccountFuture(Account account, boolean force) {
        UUID playerId = account.getPlayerId();
        long now = System.currentTimeMillis();
        Long lastSave = lastSaveTime.get(playerId);
        boolean realTimeRead = plugin.getConfig().getBoolean("database.real-time-read", false);
        
        // With real-time read on, every save is forced, so the database never trails memory by the
        // throttle window.
        if (realTimeRead) {
            force = true;
        }
        
        // Example: last save at t=0 and a change at t=10 s give 10000 < 30000, so the account is
        // only flagged dirty.
        if (!force && lastSave != null && (now - lastSave) < SAVE_INTERVAL_MS) {
            dirtyAccounts.add(playerId);
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        }
        
        // Flagged dirty and saving before the write starts, so loaders running at the same time
        // skip overwriting this account.
        dirtyAccounts.add(playerId);
        savingAccounts.add(playerId);
        // Balances at write time; afterwards the dirty flag is cleared only if the account still
        // holds these values.
        Map<String, Double> savedBalances = account.getAllBalances();
        java.util.concurrent.CompletableFuture<Void> saveFuture = plugin.getDatabase().saveAccount(account);
        saveFuture.whenComplete((ignored, throwable) -> {
            savingAccounts.remove(playerId);
            if (throwable == null) {
                // A change made during the save stays dirty for the next one
                if (account.getAllBalances().equals(savedBalances)) {
                    dirtyAccounts.remove(playerId);
                }
                lastSaveTime.put(playerId, System.currentTimeMillis());
                // Stored in whole seconds; the poll compares this value for equality with the
                // database's last-modified value.
                lastKnownDbUpdate.put(playerId, System.currentTimeMillis() / 1000L);
            } else {
                // A failed write stays dirty so the auto-save retries it; the failure also reaches
                // callers through the returned future.
                dirtyAccounts.add(playerId);
                plugin.getLogger().warning("Failed to save account for " + playerId + ": " + throwable.getMessage());
            }
        });
        return saveFuture;
    }
    
    /**
     * Writes every cached account and blocks the calling thread on join until all writes finish.
     */
    public void saveAllAccounts() {
        if (accounts.isEmpty()) {
            return;
        }
        
        List<Account> toSave = new ArrayList<>(accounts.values());
        plugin.debug("Saving " + toSave.size() + " accounts...");
        
        List<java.util.concurrent.CompletableFuture<Void>> futures = new ArrayList<>();
        for (Account account : toSave) {
            // These writes bypass savingAccounts and the balance snapshot used by the per-account
            // save paths.
            futures.add(plugin.getDatabase().saveAccount(account));
        }
        
        // If any write fails, the error is logged and both dirty and last-save tracking stay as
        // they were.
        try {
            java.util.concurrent.CompletableFuture
                .allOf(futures.toArray(new java.util.concurrent.CompletableFuture[0]))
                .join();
        } catch (java.util.concurrent.CompletionException e) {
            plugin.getLogger().severe("Failed to save all accounts: " + e.getMessage());
            return;
        }
        
        // After a full success, clearing lastSaveTime makes the next non-forced save write at once
        // instead of waiting out the throttle.
        dirtyAccounts.clear();
        lastSaveTime.clear();
        
        plugin.debug("All accounts saved successfully!");
    }
    
    /**
     * Flushes accounts flagged dirty, skipping those with a write already in flight; the auto-save
     * timer calls it.
     */
    public void saveDirtyAccounts() {
        if (dirtyAccounts.isEmpty()) {
            return;
        }

        // The batch is taken out of the set first, so accounts flagged while the loop runs are
        // kept for the next flush.
        Set<UUID> toSave = new HashSet<>(dirtyAccounts);
        dirtyAccounts.removeAll(toSave);

        for (UUID uuid : toSave) {
            Account acc = accounts.get(uuid);
            // Ids no longer cached are dropped from the dirty set without a write.
            if (acc == null) continue;
            // Avoids two writes of one account at the same time; the id is flagged again and
            // retried on the next run.
            if (savingAccounts.contains(uuid)) {
                dirtyAccounts.add(uuid);
                continue;
            }
            savingAccounts.add(uuid);
            Map<String, Double> savedBalances = acc.getAllBalances();
            plugin.getDatabase().saveAccount(acc).whenComplete((ignored, throwable) -> {
                savingAccounts.remove(uuid);
                if (throwable == null) {
                    if (acc.getAllBalances().equals(savedBalances)) {
                        dirtyAccounts.remove(uuid);
                    }
                    lastSaveTime.put(uuid, System.currentTimeMillis());
                } else {
                    dirtyAccounts.add(uuid);
                    plugin.getLogger().warning("Failed to save dirty account for " + uuid + ": " + throwable.getMessage());
                }
            });
        }
    }
    
    /**
     * Runs off the main thread every 6000 ticks, about five minutes at 20 ticks per second, with
     * the first run after the same delay.
     */
    private void startAutoSaveTask() {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            saveDirtyAccounts();
        }, 6000L, 6000L);
    }

    /**
     * Polls the database every 40 ticks, about two seconds, for changes to online players'
     * accounts; the config is read on each run, so toggling real-time read takes effect without a
     * restart.
     */
    private void startAutoRefreshTask() {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            boolean realTimeRead = plugin.getConfig().getBoolean("database.real-time-read", false);
            if (!realTimeRead) {
                return;
            }

            int intervalMs = plugin.getConfig().getInt("database.real-time-read-poll-interval-ms", 2000);
            // A poll interval of zero or less turns polling off while real-time read stays on for
            // getAccount.
            if (intervalMs <= 0) {
                return;
            }

            long now = System.currentTimeMillis();
            long minInterval = Math.max(intervalMs, MIN_REFRESH_INTERVAL_MS);

            // Iterates a copy so joins and quits during the loop do not disturb it.
            for (UUID playerId : new HashSet<>(onlinePlayers)) {
                if (dirtyAccounts.contains(playerId) || savingAccounts.contains(playerId)) {
                    continue;
                }

                Long lastLoad = lastLoadTime.get(playerId);
                if (lastLoad != null && now - lastLoad < minInterval) {
                    continue;
                }

                // A cheap last-modified lookup runs before the full load, so unchanged accounts
                // cost one query per interval.
                plugin.getDatabase().getAccountLastModified(playerId).thenAccept(lastMod -> {
                    Long known = lastKnownDbUpdate.get(playerId);
                    // The same value as last seen counts as fresh; if either value is null, the
                    // account is fully reloaded.
                    if (lastMod != null && known != null && known.equals(lastMod)) {
                        lastLoadTime.put(playerId, System.currentTimeMillis());
                        return;
                    }
                    loadAccountInternal(playerId, false).thenAccept(account -> {
                        // Checked again after the load, because a local write may have started
                        // while it ran.
                        if (dirtyAccounts.contains(playerId) || savingAccounts.contains(playerId)) {
                            return;
                        }
                        // No rows yet: the cache is kept and only the load time is stamped.
                        if (account.isNewAccount() && account.getAllBalances().isEmpty()) {
                            lastLoadTime.put(playerId, System.currentTimeMillis());
                            return;
                        }
                        // The previous copy is kept so only currencies whose balance changed have
                        // their caches invalidated.
                        Account previous = accounts.get(playerId);
                        accounts.put(playerId, account);
                        lastLoadTime.put(playerId, System.currentTimeMillis());
                        if (lastMod != null) {
                            lastKnownDbUpdate.put(playerId, lastMod);
                        }
                        refreshChangedCaches(playerId, previous, account);
                    });
                });
            }
        }, 40L, 40L);
    }
    
    /**
     * Forces a fresh database read for the account and updates in-memory cache.
     *
     * Skips overwrite if a local write is still pending — we do not apply a stale DB
     * snapshot over RAM while dirty or mid-save.
     *
     * @param playerId The player's UUID
     * @return Future containing the freshly loaded account (or the cached one if no DB row exists)
     */
    public CompletableFuture<Account> refreshAccountFromDatabase(UUID playerId) {
        if (dirtyAccounts.contains(playerId) || savingAccounts.contains(playerId)) {
            plugin.debug("refreshAccountFromDatabase: skipped " + playerId + " — write pending");
            Account cached = accounts.get(playerId);
            // When nothing is cached, a new empty Account is returned without being put into the
            // cache.
            return CompletableFuture.completedFuture(cached != null ? cached : new Account(playerId));
        }

        // Passes false, so no starting balances are seeded into an account with no rows.
        return loadAccountInternal(playerId, false).thenApply(fresh -> {
            if (fresh.isNewAccount() && fresh.getAllBalances().isEmpty()) {
                plugin.debug("refreshAccountFromDatabase: no rows in DB for " + playerId);
                // No rows in the database: returns the cached account, or the empty loaded one,
                // which is then not cached.
                return accounts.getOrDefault(playerId, fresh);
            }
            Account previous = accounts.get(playerId);
            accounts.put(playerId, fresh);
            lastLoadTime.put(playerId, System.currentTimeMillis());
            // The last-modified value is stored in the background after the fresh copy has already
            // been returned.
            plugin.getDatabase().getAccountLastModified(playerId).thenAccept(lastMod -> {
                if (lastMod != null) lastKnownDbUpdate.put(playerId, lastMod);
            });
            refreshChangedCaches(playerId, previous, fresh);
            plugin.debug("refreshAccountFromDatabase: reloaded account for " + playerId);
            return fresh;
        });
    }

    /**
     * Refreshes from DB and returns balance for the given currency.
     */
    public CompletableFuture<Double> refreshAndGetBalance(UUID playerId, String currencyName) {
        return refreshAccountFromDatabase(playerId).thenApply(account -> {
            if (account == null) return 0.0;
            // The currency alias is mapped to its canonical name before the lookup.
            return account.getBalance(normalizeCurrencyName(currencyName));
        });
    }

    /**
     * Flushes the account to the database, then removes it from memory.
     */
    public void unloadAccount(UUID playerId) {
        // Returns at once; the account leaves memory only after a forced save succeeds.
        Account account = accounts.get(playerId);
        if (account == null) {
            // Nothing cached, so any leftover tracking for this id is dropped right away.
            clearAccountTracking(playerId);
            return;
        }

        saveAccountFuture(account, true).whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                // Kept in memory and dirty, so the auto-save writes it later
                plugin.getLogger().warning("Failed to flush account before unload for " + playerId + ": " + throwable.getMessage());
                return;
            }
            // Removes the account and all per-account tracking, but not the online flag.
            clearAccountTracking(playerId);
        });
    }
    
    /**
     * Reloads accounts from the database using a non-blocking refresh.
     * Keeps accounts cached (including starting balances) and avoids clearing memory.
     */
    public void reloadAccounts() {
        // Returns before the database reads finish; the cache invalidations below run at once, not
        // after the refresh.
        int accountCount = accounts.size();
        plugin.debug("reloadAccounts: Refreshing " + accountCount + " cached accounts from database");
        
        refreshCachedAccountsFromDatabase();
        
        plugin.getCacheManager().invalidateAllBaltop();
        plugin.getCacheManager().invalidateAllCirculation();
        
        plugin.debug("reloadAccounts: Refresh queued");
    }
    
    /**
     * Refreshes all cached accounts from the database without clearing the in-memory cache.
     */
    public void refreshCachedAccountsFromDatabase() {
        // Reloads every cached account in the background, replacing only those with database rows
        // and no pending local write.
        if (accounts.isEmpty()) {
            plugin.debug("refreshCachedAccountsFromDatabase: No cached accounts to refresh");
            return;
        }

        List<java.util.concurrent.CompletableFuture<Void>> futures = new ArrayList<>();

        // A copy of the keys, so accounts loaded or unloaded during the refresh do not disturb the
        // loop.
        for (UUID playerId : new HashSet<>(accounts.keySet())) {
            java.util.concurrent.CompletableFuture<Void> future =
                plugin.getDatabase().loadAccount(playerId).thenAccept(loaded -> {
                    if (loaded == null) {
                        plugin.debug("refreshCachedAccountsFromDatabase: Loaded null account for " + playerId + " (keeping cache)");
                        return;
                    }

                    // Aliases are merged before the empty-rows check, matching what
                    // loadAccountInternal does.
                    normalizeAccountBalances(loaded);

                    // If the DB returned no rows for a new account, keep the current cache
                    // (avoids re-applying starting balances or clearing in-memory values).
                    if (loaded.isNewAccount() && loaded.getAllBalances().isEmpty()) {
                        plugin.debug("refreshCachedAccountsFromDatabase: No DB rows for " + playerId + " (keeping cached account)");
                        return;
                    }
                    // Unsaved changes are newer than the database copy
                    if (dirtyAccounts.contains(playerId) || savingAccounts.contains(playerId)) {
                        return;
                    }

                    // The reloaded account replaces the cached one without comparing balances.
                    accounts.put(playerId, loaded);
                    lastLoadTime.put(playerId, System.currentTimeMillis());
                });

            futures.add(future);
        }

        // A failure is only logged; callers of this void method cannot observe it.
        java.util.concurrent.CompletableFuture
            .allOf(futures.toArray(new java.util.concurrent.CompletableFuture[0]))
            .thenRun(() -> plugin.debug("refreshCachedAccountsFromDatabase: Completed refresh of cached accounts"))
            .exceptionally(e -> {
                plugin.getLogger().warning("refreshCachedAccountsFromDatabase: Failed to refresh cached accounts: " + e.getMessage());
                return null;
            });
    }
    
    /**
     * Reads memory only; an account that is not loaded reads as 0.0, the same as a real zero
     * balance.
     */
    public double getBalance(UUID playerId, String currencyName) {
        Account account = accounts.get(playerId);
        if (account == null) {
            return 0.0;
        }
        return account.getBalance(normalizeCurrencyName(currencyName));
    }

    public boolean isAccountLoaded(UUID playerId) {
        return accounts.containsKey(playerId);
    }
    
    /**
     * Works only on a cached account; for an uncached id it does nothing, and setBalanceOffline
     * covers that case.
     */
    public void setBalance(UUID playerId, String currencyName, double amount) {
        Account account = accounts.get(playerId);
        if (account != null) {
            currencyName = normalizeCurrencyName(currencyName);
            double oldBalance = account.getBalance(currencyName);
            // Clamped by the safety manager and then floored when decimals are disabled, e.g. 12.9
            // becomes 12.
            amount = applyCurrencyPrecision(currencyName, plugin.getSafetyManager().clampBalance(amount));
            account.setBalance(currencyName, amount);
            dirtyAccounts.add(playerId);
            // Throttled save; the dirty flag already set keeps the change queued if no write
            // happens now.
            saveAccount(account);
            // The event fires even when the balance did not change; with an old 50 and new 80 it
            // reports +30.
            fireTransactionEvent(playerId, currencyName, amount - oldBalance, oldBalance, amount,
                TransactionEvent.TransactionType.SET, "Balance set by admin");
            // Dependent caches are refreshed only when the stored value actually changed.
            if (oldBalance != amount) {
                onBalanceChanged(playerId, currencyName);
            }
        }
    }
    
    public void addBalance(UUID playerId, String currencyName, double amount) {
        Account account = accounts.get(playerId);
        if (account != null) {
            currencyName = normalizeCurrencyName(currencyName);
            double oldBalance = account.getBalance(currencyName);
            // After sanitizing and flooring, a non-positive amount does nothing, e.g. 0.6 on a
            // currency without decimals floors to 0, so no change and no event.
            amount = applyCurrencyPrecision(currencyName, plugin.getSafetyManager().sanitizeAmount(amount));
            if (amount <= 0.0) {
                return;
            }
            // The safety manager computes the sum; the result gets the same precision rule again.
            double newBalance = applyCurrencyPrecision(currencyName,
                plugin.getSafetyManager().calculateSafeAddition(oldBalance, amount));
            account.setBalance(currencyName, newBalance);
            dirtyAccounts.add(playerId);
            saveAccount(account);
            // The event carries the requested amount, while newBalance is what
            // calculateSafeAddition produced, so the two can differ.
            fireTransactionEvent(playerId, currencyName, amount, oldBalance, newBalance,
                TransactionEvent.TransactionType.ADD, "Balance added");
            if (amount != 0.0 && oldBalance != newBalance) {
                onBalanceChanged(playerId, currencyName);
            }
        }
    }
    
    public void subtractBalance(UUID playerId, String currencyName, double amount) {
        Account account = accounts.get(playerId);
        if (account != null) {
            currencyName = normalizeCurrencyName(currencyName);
            double oldBalance = account.getBalance(currencyName);
            // Same sanitizing and flooring as addBalance; a non-positive result returns with no
            // change.
            amount = applyCurrencyPrecision(currencyName, plugin.getSafetyManager().sanitizeAmount(amount));
            if (amount <= 0.0) {
                return;
            }
            // The safety manager computes the difference; the result gets the currency's precision
            // rule.
            double newBalance = applyCurrencyPrecision(currencyName,
                plugin.getSafetyManager().calculateSafeSubtraction(oldBalance, amount));
            account.setBalance(currencyName, newBalance);
            dirtyAccounts.add(playerId);
            saveAccount(account);
            // The event reports the amount as negative, e.g. -25 for a subtraction of 25.
            fireTransactionEvent(playerId, currencyName, -amount, oldBalance, newBalance,
                TransactionEvent.TransactionType.SUBTRACT, "Balance subtracted");
            if (amount != 0.0 && oldBalance != newBalance) {
                onBalanceChanged(playerId, currencyName);
            }
        }
    }
    
    /**
     * An account that is not loaded reports false for any amount.
     */
    public boolean hasBalance(UUID playerId, String currencyName, double amount) {
        Account account = accounts.get(playerId);
        if (account == null) {
            return false;
        }
        return account.hasBalance(normalizeCurrencyName(currencyName), amount);
    }

    /**
     * Offline-safe balance set.
     */
    public CompletableFuture<Double> setBalanceOffline(UUID playerId, String currencyName, double amount) {
        // Goes through getAccount, so the account is loaded and stays cached afterwards; completes
        // with -1 if no account is returned.
        return getAccount(playerId).thenApply(account -> {
            if (account == null) return -1D;
            String currency = normalizeCurrencyName(currencyName);
            // Clamped and floored the same way as setBalance, but the save below is forced.
            double clamped = applyCurrencyPrecision(currency, plugin.getSafetyManager().clampBalance(amount));
            double oldBalance = account.getBalance(currency);
            account.setBalance(currency, clamped);
            dirtyAccounts.add(playerId);
            saveAccount(account, true);
            fireTransactionEvent(playerId, currency, clamped - oldBalance,
                oldBalance, clamped, TransactionEvent.TransactionType.SET, "Balance set by admin (offline)");
            // Double.compare is used, so caches are refreshed only on a real change of the stored
            // value.
            if (Double.compare(oldBalance, clamped) != 0) {
                onBalanceChanged(playerId, currency);
            }
            return clamped;
        });
    }

    /**
     * Offline-safe balance add.
     */
    public CompletableFuture<Double> addBalanceOffline(UUID playerId, String currencyName, double amount) {
        // Loads the account if needed; a non-positive amount completes with the current balance
        // and leaves the account untouched.
        return getAccount(playerId).thenApply(account -> {
            if (account == null) return -1D;
            String currency = normalizeCurrencyName(currencyName);
            double sanitized = applyCurrencyPrecision(currency, plugin.getSafetyManager().sanitizeAmount(amount));
            if (sanitized <= 0) return account.getBalance(currency);

            double oldBalance = account.getBalance(currency);
            // The safety manager computes the sum, then the currency's precision rule is applied.
            double newBalance = applyCurrencyPrecision(currency,
                plugin.getSafetyManager().calculateSafeAddition(oldBalance, sanitized));
            account.setBalance(currency, newBalance);
            dirtyAccounts.add(playerId);
            saveAccount(account, true);
            fireTransactionEvent(playerId, currency, sanitized,
                oldBalance, newBalance, TransactionEvent.TransactionType.ADD, "Balance added (offline)");
            if (Double.compare(oldBalance, newBalance) != 0) {
                onBalanceChanged(playerId, currency);
            }
            return newBalance;
        });
    }

    /**
     * Offline-safe balance subtract.
     */
    public CompletableFuture<Double> subtractBalanceOffline(UUID playerId, String currencyName, double amount) {
        // Mirrors addBalanceOffline with a safe subtraction; the value returned is the new
        // balance.
        return getAccount(playerId).thenApply(account -> {
            if (account == null) return -1D;
            String currency = normalizeCurrencyName(currencyName);
            double sanitized = applyCurrencyPrecision(currency, plugin.getSafetyManager().sanitizeAmount(amount));
            if (sanitized <= 0) return account.getBalance(currency);

            double oldBalance = account.getBalance(currency);
            // The safety manager computes the difference, then the currency's precision rule is
            // applied.
            double newBalance = applyCurrencyPrecision(currency,
                plugin.getSafetyManager().calculateSafeSubtraction(oldBalance, sanitized));
            account.setBalance(currency, newBalance);
            dirtyAccounts.add(playerId);
            saveAccount(account, true);
            fireTransactionEvent(playerId, currency, -sanitized,
                oldBalance, newBalance, TransactionEvent.TransactionType.SUBTRACT, "Balance subtracted (offline)");
            if (Double.compare(oldBalance, newBalance) != 0) {
                onBalanceChanged(playerId, currency);
            }
            return newBalance;
        });
    }

    /**
     * Offline-safe clear. If currencyName is null it clears all currencies.
     */
    public CompletableFuture<Integer> clearBalanceOffline(UUID playerId, String currencyName) {
        // A null currency clears every configured currency; the result counts currencies
        // processed, not balances that changed.
        return getAccount(playerId).thenApply(account -> {
            if (account == null) return -1;
            int cleared = 0;
            if (currencyName == null) {
                // Balance keys outside the configured currencies are left as they are.
                for (Currency currency : plugin.getCurrencyManager().getAllCurrencies()) {
                    String cName = currency.getName();
                    double old = account.getBalance(cName);
                    account.setBalance(cName, 0.0D);
                    // An event fires for each currency, including ones that were already zero,
                    // reporting -old as the change.
                    fireTransactionEvent(playerId, cName, -old, old, 0.0D,
                        TransactionEvent.TransactionType.SET, "Balance cleared by admin");
                    if (Double.compare(old, 0.0D) != 0) {
                        onBalanceChanged(playerId, cName);
                    }
                    cleared++;
                }
            } else {
                // One named currency, mapped from its alias first; the count is 1 whether or not
                // the balance was already zero.
                String cName = normalizeCurrencyName(currencyName);
                double old = account.getBalance(cName);
                account.setBalance(cName, 0.0D);
                fireTransactionEvent(playerId, cName, -old, old, 0.0D,
                    TransactionEvent.TransactionType.SET, "Balance cleared by admin");
                if (Double.compare(old, 0.0D) != 0) {
                    onBalanceChanged(playerId, cName);
                }
                cleared = 1;
            }
            dirtyAccounts.add(playerId);
            // One forced save after all currencies are cleared, not one per currency.
            saveAccount(account, true);
            return cleared;
        });
    }

    /**
     * Offline-safe balances lookup (all currencies if currencyName is null).
     */
    public CompletableFuture<Map<String, Double>> getBalancesOffline(UUID playerId, String currencyName) {
        // Loads the account if needed; a null currency returns every stored balance, otherwise a
        // one-entry map keyed by the canonical name.
        return getAccount(playerId).thenApply(account -> {
            if (account == null) {
                // The empty map returned here cannot be modified.
                return Collections.emptyMap();
            }
            if (currencyName == null) {
                return account.getAllBalances();
            }
            String cName = normalizeCurrencyName(currencyName);
            Map<String, Double> result = new java.util.HashMap<>();
            result.put(cName, account.getBalance(cName));
            return result;
        });
    }

    /**
     * Maps an alias to the canonical currency name, or returns the input unchanged when the
     * currency manager does not know it.
     */
    private String normalizeCurrencyName(String currencyName) {
        String canonical = plugin.getCurrencyManager().getCanonicalCurrencyName(currencyName);
        return canonical != null ? canonical : currencyName;
    }

    /**
     * Rewrites balances under canonical names and applies each currency's precision rule; keys
     * that resolve to the same currency are summed, e.g. 10 and 5 under two aliases become one
     * entry of 15.
     */
    private void normalizeAccountBalances(Account account) {
        if (account == null) return;
        Map<String, Double> currentBalances = account.getAllBalances();
        if (currentBalances.isEmpty()) return;

        Map<String, Double> normalized = new java.util.HashMap<>();
        boolean changed = false;

        for (Map.Entry<String, Double> entry : currentBalances.entrySet()) {
            String canonical = normalizeCurrencyName(entry.getKey());
            double normalizedAmount = applyCurrencyPrecision(canonical, entry.getValue());
            normalized.merge(canonical, normalizedAmount, Double::sum);
            if (!canonical.equals(entry.getKey())) {
                changed = true;
            }
            if (Double.compare(normalizedAmount, entry.getValue()) != 0) {
                changed = true;
            }
        }

        // With no renamed key and no rounded amount, the balances are left untouched; the size
        // check also catches keys that collapsed into one.
        if (!changed && normalized.size() == currentBalances.size()) {
            return;
        }

        account.clearBalances();
        for (Map.Entry<String, Double> entry : normalized.entrySet()) {
            // Precision is applied again after merging, since summed amounts were only rounded one
            // at a time.
            account.setBalance(entry.getKey(), applyCurrencyPrecision(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Unknown currencies pass through unchanged; with decimals disabled the amount is floored and
     * never below zero, e.g. 7.9 gives 7 and -3.5 gives 0; with decimals enabled no rounding
     * happens.
     */
    private double applyCurrencyPrecision(String currencyName, double amount) {
        Currency currency = plugin.getCurrencyManager().getCurrency(currencyName);
        if (currency == null) return amount;
        if (!currency.isDecimalsEnabled()) {
            return Math.max(0D, Math.floor(amount));
        }
        return amount;
    }

    private void fireTransactionEvent(UUID playerId, String currency, double amount, double oldBalance,
                                    double newBalance, TransactionEvent.TransactionType type, String reason) {
        relish.economy.event.TransactionEvent event = new relish.economy.event.TransactionEvent(
            playerId, currency, amount, oldBalance, newBalance, type, reason);
        // Bukkit events are called on the main thread; from other threads the call is scheduled,
        // so listeners see it after the balance has already changed.
        if (Bukkit.isPrimaryThread()) {
            Bukkit.getPluginManager().callEvent(event);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().callEvent(event));
        }
    }
    
    // Online player tracking for real-time reads
    public void setPlayerOnline(UUID playerId, boolean online) {
        if (online) {
            onlinePlayers.add(playerId);
        } else {
            onlinePlayers.remove(playerId);
        }
    }

    public boolean isPlayerOnline(UUID playerId) {
        return onlinePlayers.contains(playerId);
    }

    public void refreshOnlinePlayers() {
        // The set is briefly empty while it is rebuilt, so a concurrent real-time read may treat a
        // player as offline for that moment.
        onlinePlayers.clear();
        for (org.bukkit.entity.Player player : Bukkit.getOnlinePlayers()) {
            onlinePlayers.add(player.getUniqueId());
        }
    }
    
    // Cache refresh helpers
    private void refreshBaltopCache(String currencyName) {
        // Fetches the top 100 balances; a null result keeps the old cache, and a failure is
        // logged.
        plugin.getDatabase().getTopBalances(currencyName, 100).thenAccept(top -> {
            if (top != null) {
                plugin.getCacheManager().cacheBaltop(currencyName, top);
            }
        }).exceptionally(ex -> {
            plugin.getLogger().warning("Failed to refresh baltop cache for " + currencyName + ": " + ex.getMessage());
            return null;
        });
    }

    private void queueBaltopRefresh(String currencyName) {
        if (currencyName == null || currencyName.isBlank()) {
            return;
        }

        // compute runs atomically per currency; a live task is kept, so every change within its
        // 200-tick delay, about ten seconds, is covered by one refresh.
        pendingBaltopRefreshTasks.compute(currencyName, (key, existingTask) -> {
            if (existingTask != null && !existingTask.isCancelled()) {
                return existingTask;
            }

            return Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                // The entry is removed before the query, so a change made during the refresh
                // schedules a new one.
                pendingBaltopRefreshTasks.remove(key);
                refreshBaltopCache(key);
            }, 200L);
        });
    }

    /**
     * Invalidates circulation, queues a baltop refresh and clears the placeholder cache for the
     * player, if a placeholder hook is present.
     */
    private void onBalanceChanged(UUID playerId, String currencyName) {
        plugin.getCacheManager().invalidateCirculation(currencyName);
        queueBaltopRefresh(currencyName);
        if (plugin.getPlaceholderHook() != null) {
            plugin.getPlaceholderHook().invalidatePlayerCache(playerId);
        }
    }

    /**
     * Compares each configured currency between the old and new copy; with no previous copy, for
     * example on a first load, nothing is invalidated.
     */
    private void refreshChangedCaches(UUID playerId, Account previous, Account current) {
        if (previous == null || current == null) {
            return;
        }

        boolean anyChanged = false;
        for (Currency currency : plugin.getCurrencyManager().getAllCurrencies()) {
            String currencyName = currency.getName();
            if (Double.compare(previous.getBalance(currencyName), current.getBalance(currencyName)) != 0) {
                plugin.getCacheManager().invalidateCirculation(currencyName);
                queueBaltopRefresh(currencyName);
                anyChanged = true;
            }
        }

        if (anyChanged && plugin.getPlaceholderHook() != null) {
            plugin.getPlaceholderHook().invalidatePlayerCache(playerId);
        }
    }

    /**
     * Drops the cached account and every per-account record except the online flag.
     */
    private void clearAccountTracking(UUID playerId) {
        accounts.remove(playerId);
        dirtyAccounts.remove(playerId);
        savingAccounts.remove(playerId);
        lastSaveTime.remove(playerId);
        lastLoadTime.remove(playerId);
        lastKnownDbUpdate.remove(playerId);
    }

    public int getLoadedAccountCount() {
        return accounts.size();
    }

    /**
     * Answers from the cache only; returns null for a null id or an account that is not loaded.
     */
    public String getCachedPlayerName(UUID accountId) {
        if (accountId == null) {
            return null;
        }

        Account account = accounts.get(accountId);
        return account != null ? account.getPlayerName() : null;
    }

    /**
     * Updates the stored username for an account.
     */
    public void updatePlayerName(UUID playerId, String playerName) {
        // Blank or null names are ignored, and accounts that are not loaded are left alone.
        if (playerId == null || playerName == null || playerName.isBlank()) {
            return;
        }

        Account account = accounts.get(playerId);
        if (account == null) {
            return;
        }

        // A forced save happens only when the stored name actually changed.
        if (updateAccountPlayerName(account, playerName, true)) {
            saveAccount(account, true);
        }
    }

    /**
     * Trims the name and cuts it to 32 characters, so a 40-character name keeps its first 32;
     * returns true only when the stored name changed and leaves saving to the caller.
     */
    private boolean updateAccountPlayerName(Account account, String playerName, boolean log) {
        if (account == null || playerName == null || playerName.isBlank()) {
            return false;
        }

        String normalized = playerName.trim();
        if (normalized.length() > MAX_PLAYER_NAME_LENGTH) {
            normalized = normalized.substring(0, MAX_PLAYER_NAME_LENGTH);
        }

        if (normalized.equals(account.getPlayerName())) {
            return false;
        }

        account.setPlayerName(normalized);
        if (log) {
            plugin.debug("Updated stored username for " + account.getPlayerId() + " -> " + normalized);
        }
        return true;
    }

    /**
     * Prefers the online player's name, then the server's stored offline profile, and returns null
     * when neither has a name.
     */
    private String resolveKnownPlayerName(UUID playerId) {
        Player online = Bukkit.getPlayer(playerId);
        if (online != null && online.getName() != null && !online.getName().isEmpty()) {
            return online.getName();
        }

        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerId);
        if (offline.getName() != null && !offline.getName().isEmpty()) {
            return offline.getName();
        }

        return null;
    }

    /**
     * Resolve a player name to a UUID and display name, supporting online and offline-cached players.
     */
    private ResolvedPlayer resolvePlayerByName(String inputName) {
        if (inputName == null) {
            return null;
        }

        String raw = inputName.trim();
        // Input over 64 characters is rejected before any lookup.
        if (raw.isEmpty() || raw.length() > 64) {
            return null;
        }

        // 1) Exact online match
        Player online = Bukkit.getPlayerExact(raw);
        if (online != null) {
            return new ResolvedPlayer(online.getUniqueId(), online.getName());
        }

        // 2) Case-insensitive online match
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(raw)) {
                return new ResolvedPlayer(player.getUniqueId(), player.getName());
            }
        }

        // The variants add or drop a single leading dot, so both spellings are tried online and
        // offline.
        List<String> variants = buildNameVariants(raw);

        // 3) Online match using alternative name variants
        for (String variant : variants) {
            Player variantOnline = Bukkit.getPlayerExact(variant);
            if (variantOnline != null) {
                return new ResolvedPlayer(variantOnline.getUniqueId(), variantOnline.getName());
            }
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().equalsIgnoreCase(variant)) {
                    return new ResolvedPlayer(player.getUniqueId(), player.getName());
                }
            }
        }

        // 4) Offline only when server has seen the player
        for (String variant : variants) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(variant);
            // getOfflinePlayer by name returns a profile even for unknown names, so only players
            // the server has seen are accepted.
            if (offline.hasPlayedBefore() || offline.isOnline()) {
                String resolvedName = offline.getName() != null ? offline.getName() : variant;
                return new ResolvedPlayer(offline.getUniqueId(), resolvedName);
            }
        }

        // 5) Match cached offline profiles by name/stripped name
        String normalizedInput = stripBedrockPrefix(raw);
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            String offlineName = offline.getName();
            if (offlineName == null || offlineName.isEmpty()) {
                continue;
            }
            if (offlineName.equalsIgnoreCase(raw)
                    || stripBedrockPrefix(offlineName).equalsIgnoreCase(normalizedInput)) {
                return new ResolvedPlayer(offline.getUniqueId(), offlineName);
            }
        }

        return null;
    }

    /**
     * Returns the input followed by its dot variant, e.g. "Steve" gives ["Steve", ".Steve"] and
     * ".Steve" gives [".Steve", "Steve"].
     */
    private List<String> buildNameVariants(String rawName) {
        LinkedHashSet<String> variants = new LinkedHashSet<>();
        variants.add(rawName);
        if (rawName.startsWith(".") && rawName.length() > 1) {
            variants.add(rawName.substring(1));
        } else {
            variants.add("." + rawName);
        }
        return new ArrayList<>(variants);
    }

    /**
     * Removes one leading dot when something follows it: ".Alex" gives "Alex", while "." stays
     * "."; null gives an empty string.
     */
    private String stripBedrockPrefix(String name) {
        if (name != null && name.startsWith(".") && name.length() > 1) {
            return name.substring(1);
        }
        return name != null ? name : "";
    }

    /**
     * The resolved UUID paired with the server's spelling of the name, which getAccount(String)
     * stores on the account.
     */
    private static class ResolvedPlayer {
        private final UUID uuid;
        private final String name;

        private ResolvedPlayer(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }
}
