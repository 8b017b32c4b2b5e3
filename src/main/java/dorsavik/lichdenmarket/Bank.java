package dorsavik.lichdenmarket;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The coin purse underneath every payment: all money moves through the
 * server's economy provider bound via Vault.
 */
final class Bank {

    private Economy economy;

    /**
     * Bind to the server's coin purse.
     *
     * @return whether a purse was found
     */
    boolean hook() {
        RegisteredServiceProvider<Economy> purse =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        if (purse == null) return false;
        economy = purse.getProvider();
        // A registration whose provider is null leaves the purse unbound.
        return economy != null;
    }

    boolean ready() { return economy != null; }

    String providerName() { return economy == null ? "none" : economy.getName(); }

    /** A player's balance; zero when no purse is bound. */
    double balance(OfflinePlayer player) {
        return economy == null ? 0.0 : economy.getBalance(player);
    }

    /** Whether the player holds the amount; false when no purse is bound. */
    boolean has(OfflinePlayer player, double amount) {
        return economy != null && economy.has(player, amount);
    }

    /** Debit a player. False when there is no purse or the player is short; true for nothing to take. */
    boolean take(OfflinePlayer player, double amount) {
        // With no purse bound, a positive amount fails and zero or less counts as done. An amount
        // of zero or less never reaches the provider, bound or not.
        if (economy == null || amount <= 0.0) return amount <= 0.0;
        // A short player is refused here, before any withdrawal is attempted.
        if (!economy.has(player, amount)) return false;
        EconomyResponse receipt = economy.withdrawPlayer(player, amount);
        // A missing receipt counts as a failed debit, the same as a refused one.
        return receipt != null && receipt.transactionSuccess();
    }

    /** Credit a player. */
    boolean give(OfflinePlayer player, double amount) {
        // Same rule as take: nothing to credit is success, and a positive amount with no purse
        // fails.
        if (economy == null || amount <= 0.0) return amount <= 0.0;
        EconomyResponse receipt = economy.depositPlayer(player, amount);
        return receipt != null && receipt.transactionSuccess();
    }
}
