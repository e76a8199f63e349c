/*
 * Checks the economy's placeholders by starting the test server with the placeholder plugin,
 * joining players, changing balances through the account manager and reading what the console verb
 * papi prints. Each run call returns only the lines printed by its own console lines, so every
 * expected list holds exactly one reply per papi line. Without the placeholder plugin no hook
 * exists, balance changes still apply, and papi answers that the plugin is missing.
 */
package relish.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The %relisheconomy_...% placeholders through the stand-in PlaceholderAPI's parse (console verb papi). */
class PlaceholderTest extends PluginTestBase {

    @Test
    void balancesCurrenciesRanksAndTheTopListAnswerForTwoPlayers() {
        start("PlaceholderAPI");
        run("join Alice", "join Bob");
        // Both players start at 100 dollars and 10 gems, and adding 50 gives the second player
        // 150. The expected replies therefore rank them 1 and 2, while nobody holds a gems rank.
        plugin.getAccountManager().addBalance(player("Bob").getUniqueId(), "dollars", 50);
        server.advance(200);

        // hasenough_100 is true for both players, but hasenough_101 is true only for the 150
        // balance, since 100 < 101. An unknown placeholder becomes empty, which shows as []
        // between its brackets.
        assertEquals(List.of(
                "papi: 100 §a$100 10 G Gems true false 2 Unranked",
                "papi: 150 §a$150 10 G Gems true true 1 Unranked",
                "papi: Bob §a$150 Alice 100 []"), run(
                "papi Alice %relisheconomy_balance% %relisheconomy_formatted% %relisheconomy_balance_gems% "
                        + "%relisheconomy_currency_gems_symbol% %relisheconomy_currency_gems_display% "
                        + "%relisheconomy_hasenough_100% %relisheconomy_hasenough_101% %relisheconomy_rank% %relisheconomy_rank_gems%",
                "papi Bob %relisheconomy_balance% %relisheconomy_formatted% %relisheconomy_balance_gems% "
                        + "%relisheconomy_currency_gems_symbol% %relisheconomy_currency_gems_display% "
                        + "%relisheconomy_hasenough_100% %relisheconomy_hasenough_101% %relisheconomy_rank% %relisheconomy_rank_gems%",
                "papi Alice %relisheconomy_baltop_1_dollars% %relisheconomy_baltop_1_dollars_balance% "
                        + "%relisheconomy_baltop_2_dollars_name% %relisheconomy_baltop_2_dollars_raw% [%relisheconomy_nosuch%]"));
    }

    @Test
    void compactBalancesOfAWholeNumberCurrencyKeepTheirZeros() {
        start("PlaceholderAPI");
        run("join Alice", "join Bob");
        plugin.getAccountManager().setBalance(player("Alice").getUniqueId(), "gems", 10_000);
        plugin.getAccountManager().setBalance(player("Bob").getUniqueId(), "gems", 100_000_000);
        // Gems are whole numbers: 10,000 compacts to 10K and 100,000,000 to 100M, with none of
        // their zeros trimmed away.
        assertEquals(List.of("papi: 10K", "papi: 100M"),
                run("papi Alice %relisheconomy_formatted_gems_plain%", "papi Bob %relisheconomy_formatted_gems_plain%"));
    }

    @Test
    void withoutPlaceholderApiNoHookIsRegisteredAndBalancesStillChange() {
        start();
        assertNull(plugin.getPlaceholderHook());
        run("join Alice");
        plugin.getAccountManager().addBalance(player("Alice").getUniqueId(), "dollars", 5);
        assertEquals(105.0, balance("Alice", "dollars"));
        assertEquals(List.of("PlaceholderAPI is not installed (start with --with PlaceholderAPI)"),
                run("papi Alice %relisheconomy_balance%"));
    }
}
