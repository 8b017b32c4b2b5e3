package dorsavik.lichdenmarket;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.Console;
import standin.StandInPlayer;

/** The stand-in server on the built jar, in its own folder, driven by console lines as a user types them. */
final class Market implements AutoCloseable {

    final Path folder;
    final Console console;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** A fresh start in a new folder, leaving out the named host plug-ins. */
    Market(String... without) throws Exception {
        this(Files.createTempDirectory("market"), without);
    }

    /** A start in that folder: a second one there is a restart. */
    Market(Path folder, String... without) throws Exception {
        this.folder = folder;
        console = new Console(folder.toFile(), new File("target/LichdenMarket.jar"), List.of(without),
                new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Fails unless the output holds each part. */
    static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + " in\n" + out);
        }
    }

    /** Runs the lines; returns what they printed. */
    String run(String... lines) {
        out.reset();
        for (String line : lines) {
            console.run(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** What has been printed since the last run, the start log at first. */
    String printed() {
        return out.toString(StandardCharsets.UTF_8);
    }

    LichdenMarket plugin() {
        return (LichdenMarket) console.server().getPlugin();
    }

    StandInPlayer player(String name) {
        return console.server().player(name);
    }

    Path data(String path) {
        return folder.resolve("plugins/LichdenMarket").resolve(path);
    }

    @Override
    public void close() {
        if (plugin().isEnabled()) {
            console.run("stop");
        }
    }
}
