/*
 * Four sort orders: newest or oldest first, highest or lowest amount.
 */
package relish.economy.model;

public enum TransactionSortMode {
    NEWEST,
    OLDEST,
    HIGHEST_AMOUNT,
    LOWEST_AMOUNT
}
