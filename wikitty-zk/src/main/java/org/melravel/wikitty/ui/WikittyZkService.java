/*
 * Builds one JDBC-backed wikitty service per instance from the shared configuration's flat
 * options.
 */
package org.melravel.wikitty.ui;

import java.io.IOException;

import org.melravel.wikitty.WikittyService;
import org.melravel.wikitty.jdbc.WikittyServiceJDBC;

public class WikittyZkService {

    protected WikittyService instance;

    /**
     * Any IOException from getting the configuration or creating the service reaches the caller,
     * so no object is returned without a service.
     */
    public WikittyZkService() throws IOException {
        WikittyZkConfig config = WikittyZkConfig.getInstance();
        instance = new WikittyServiceJDBC(config.getFlatOptions());
    }

    public WikittyService getWikittyService() {
        return instance;
    }
}
