// Stand-in for the Paper/Bukkit API: the services plug-ins offer each other, such as an economy.
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider);

    /** The provider of the service, or null when none is registered. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
