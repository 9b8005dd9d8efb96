// Stand-in for the Bukkit API of a 1.20.6 server: thrown when a YAML file cannot be parsed.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    /**
     * Bukkit also has constructors without a message or without a cause.
     */
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
