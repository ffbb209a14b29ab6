package com.belraria.webos.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Loads resources named relative to the package of a class.
 */
public class ResourceLoader {

    private Class<?> clazz;

    public ResourceLoader(Class<?> clazz) {
        this.clazz = clazz;
    }

    public String getResourceAsString(String name) throws IOException {
        try (InputStream in = open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public Properties getResourceAsProperties(String name) throws IOException {
        try (InputStream in = open(name)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        }
    }

    private InputStream open(String name) throws IOException {
        InputStream in = clazz.getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        return in;
    }
}
