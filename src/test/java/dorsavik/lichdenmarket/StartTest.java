/*
 * Checks a normal start, through its log lines and the default files it unpacks, and checks that
 * without the Vault plug-in the market disables itself so /market only reports that it is
 * disabled.
 */
package dorsavik.lichdenmarket;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 1: the start, with and without an economy. */
class StartTest {

    @Test
    void unpacksItsFilesAndOpensTheMarket() throws Exception {
        try (Market market = new Market()) {
            assertTrue(market.printed().contains("Market open: 16 good(s) across 3 stall(s)"), market.printed());
            assertTrue(market.printed().contains("Season Spring, change event hooked; careers on"), market.printed());
            // Each of these files must exist in the plugin's data folder after the first start.
            for (String file : new String[] {"config.yml", "messages.yml", "sections/farm.yml", "shops/mine.yml"}) {
                assertTrue(Files.isRegularFile(market.data(file)), file);
            }
        }
    }

    @Test
    void withoutVaultItDisablesItself() throws Exception {
        try (Market market = new Market("Vault")) {
            assertTrue(market.printed().contains("No Vault economy is registered"), market.printed());
            assertFalse(market.plugin().isEnabled());
            assertTrue(market.run("join alice", "alice: /market").contains("is disabled"));
        }
    }
}
