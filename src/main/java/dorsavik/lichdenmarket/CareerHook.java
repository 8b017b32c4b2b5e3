package dorsavik.lichdenmarket;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The career side of the market, backed by Jobs Reborn when it is installed.
 */
interface CareerHook {

    /** A player's primary career, or null if none. */
    String careerOf(Player player);

    /** A player's level in that career. */
    int levelOf(Player player);

    /** A player's title in that career. */
    String titleOf(Player player);

    /** Push a multiplier onto a career's money boost. */
    boolean setMoneyBoost(String career, double multiplier);

    /** Every career the server knows. */
    List<String> jobNames();

    /** Bind to Jobs Reborn, or report that it is absent. */
    static CareerHook create(Logger log) {
        // Callers learn that careers are off from a null, never from an exception. The same holds
        // when the API fails below.
        if (!Bukkit.getPluginManager().isPluginEnabled("Jobs")) return null;
        try {
            CareerHook hook = new JobsCareers();
            // Prove the API loads before it is handed out: touching the career
            // catalogue here trips a LinkageError inside try, so a renamed class
            // disables this one feature instead of the plugin.
            hook.jobNames();
            return hook;
        } catch (RuntimeException | LinkageError e) {
            log.warning("Jobs Reborn is installed but its API did not answer, careers are off in the market: "
                    + e.getMessage());
            return null;
        }
    }
}
