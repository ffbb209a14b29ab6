/*
 * Reads resources through Class.getResourceAsStream of the given class, so a name without a
 * leading slash resolves against that class's package. A missing resource surfaces as
 * FileNotFoundException carrying the name instead of a null stream. Text is decoded as UTF-8, and
 * properties go through Properties.load.
 */
package com.belraria.webos.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
        BufferedReader reader = new BufferedReader(new InputStreamReader(open(name), "UTF-8"));
        try {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings and each line gets '\n' back, so "a\r\nb" becomes
                // "a\nb\n": endings turn into LF and a non-empty result always ends with one.
                builder.append(line).append('\n');
            }
            return builder.toString();
        } finally {
            reader.close();
        }
    }

    public Properties getResourceAsProperties(String name) throws IOException {
        InputStream in = open(name);
        try {
            Properties properties = new Properties();
            // Properties.load on a stream decodes ISO 8859-1, not UTF-8 as the string loader does.
            properties.load(in);
            return properties;
        } finally {
            in.close();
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
