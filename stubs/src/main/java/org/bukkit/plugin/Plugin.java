// Stand-in for the Paper/Bukkit API: a loaded plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

public interface Plugin extends CommandExecutor, TabCompleter {

    String getName();

    Logger getLogger();
}
