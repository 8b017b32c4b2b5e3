/*
 * Appends one text line per market transaction to a file. The ledger starts disabled, so nothing
 * is written until configure turns it on. Each write builds the line, creates the parent folder if
 * it is missing, then appends. An IOException logs a warning and switches the ledger off, so later
 * writes do nothing until configure enables it again.
 */
package dorsavik.lichdenmarket;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * The append-only market ledger. A write failure is logged once and then the ledger disables itself.
 */
final class Ledger {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final File file;
    private final Logger log;
    private boolean enabled;

    Ledger(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    void configure(boolean newEnabled) {
        enabled = newEnabled;
    }

    void write(Player player, String side, String item, int amount, double total, String detail) {
        if (!enabled) {
            return;
        }
        // The line holds the timestamp, player name, side, amount, item and the total to two
        // decimals, then the detail if it is not empty; detail must not be null.
        String line = STAMP.format(LocalDateTime.now()) + " " + player.getName() + " "
                + side + " " + amount + " " + item + " " + String.format("%.2f", total)
                + (detail.isEmpty() ? "" : " " + detail) + System.lineSeparator();
        try {
            File parent = file.getParentFile();
            // If the folder cannot be created, the line is dropped with the warning below.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("could not make the folder " + parent);
            }
            // CREATE with APPEND makes the file on the first write and adds to its end afterwards.
            Files.writeString(file.toPath(), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            log.warning("Could not write the market log: " + ex.getMessage());
            // Turning off here keeps a lasting failure to one warning, not one per sale.
            enabled = false;
        }
    }
}
