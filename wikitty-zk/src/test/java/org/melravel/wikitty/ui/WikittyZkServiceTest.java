/*
 * Checks that constructing a WikittyZkService leaves the SQLite file named by the configured JDBC
 * URL on disk.
 */
package org.melravel.wikitty.ui;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.melravel.wikitty.jdbc.WikittyServiceJDBC;

public class WikittyZkServiceTest {

    @Test
    public void connectsToTheConfiguredDatabase() throws Exception {
        String url = WikittyZkConfig.getInstance().getFlatOptions().getProperty(WikittyServiceJDBC.JDBC_URL);
        File db = new File(url.substring("jdbc:sqlite:".length()));
        // Deleting first means the file can only exist afterwards if the service created it.
        db.delete();
        new WikittyZkService();
        assertTrue(db.exists());
    }
}
