/*
 * Loads the UI options from a class path resource on the first getInstance call and hands that
 * same instance to every later caller.
 */
package org.melravel.wikitty.ui;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The UI's options, read once from the class path resource CONFIG_FILE.
 */
public class WikittyZkConfig {

    /**
     * The leading slash makes the name absolute on the class path instead of relative to this
     * class's package.
     */
    public static final String CONFIG_FILE = "/wikitty-zk.properties";

    private static WikittyZkConfig instance;

    protected Properties options = new Properties();

    protected WikittyZkConfig() throws IOException {
        InputStream in = WikittyZkConfig.class.getResourceAsStream(CONFIG_FILE);
        if (in == null) {
            throw new FileNotFoundException(CONFIG_FILE + " is not on the class path");
        }
        try {
            options.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Synchronized so concurrent first calls build one instance; if loading throws, instance stays
     * null and the next call retries.
     */
    public static synchronized WikittyZkConfig getInstance() throws IOException {
        if (instance == null) {
            instance = new WikittyZkConfig();
        }
        return instance;
    }

    /** The options as one flat key/value list. */
    public Properties getFlatOptions() {
        return options;
    }
}
