package org.jalrenor.mc.environment;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The node's settings.
 */
public class NodeProperties {

    private final Properties properties;

    public NodeProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Loads the settings from a properties file.
     */
    public static NodeProperties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return new NodeProperties(properties);
    }

    /**
     * @return the value of the setting, or null when it is not set
     */
    public String getValue(String key) {
        return properties.getProperty(key);
    }
}
