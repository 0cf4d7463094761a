package com.zalsavan.config;

/**
 * Reads a setting from the environment variable of the given name, else from the system
 * property of the same name.
 */
public final class EnvLoader {

    private EnvLoader() {}

    /** @return the value, or null when neither the variable nor the property is set */
    public static String get(String key) {
        String v = System.getenv(key);
        return v != null ? v : System.getProperty(key);
    }
}
