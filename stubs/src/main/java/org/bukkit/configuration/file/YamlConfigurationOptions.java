// Stand-in for the Paper/Bukkit API: how a YAML configuration is written.
package org.bukkit.configuration.file;

import java.util.List;

public class YamlConfigurationOptions {

    private List<String> header = List.of();

    public List<String> getHeader() {
        return header;
    }

    public YamlConfigurationOptions setHeader(List<String> lines) {
        header = lines == null ? List.of() : List.copyOf(lines);
        return this;
    }
}
