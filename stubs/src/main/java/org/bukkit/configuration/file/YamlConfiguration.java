// Stand-in for the Paper/Bukkit API: a YAML file on snakeyaml, with its header lines.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        StringBuilder out = new StringBuilder();
        for (String line : options.getHeader()) {
            out.append("# ").append(line).append('\n');
        }
        Map<String, Object> map = toMap();
        return out.append(map.isEmpty() ? "" : new Yaml(dump).dump(map)).toString();
    }

    @Override
    public void loadFromString(String contents) {
        // Keys already held are kept and merged into, and header comments are not read back,
        // unlike Bukkit's loadFromString.
        Object root = new Yaml().load(contents);
        if (root instanceof Map<?, ?> map) {
            read(map);
        } else if (root != null) {
            // Bukkit throws a checked InvalidConfigurationException here instead.
            throw new IllegalArgumentException("the top level is not a map");
        }
    }

    /** The file's configuration; an empty one when it is missing, and a logged error when it can't be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException missing) {
            return config;
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Minecraft").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }
}
