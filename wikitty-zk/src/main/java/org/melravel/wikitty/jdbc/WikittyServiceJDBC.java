package org.melravel.wikitty.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.melravel.wikitty.WikittyService;

/**
 * WikittyService kept in the database at the JDBC URL of the option JDBC_URL; all the options
 * are handed to the driver when the connection is opened.
 */
public class WikittyServiceJDBC implements WikittyService {

    /** Option key of the JDBC URL, e.g. jdbc:sqlite:/path/wikitty.db */
    public static final String JDBC_URL = "wikitty.jdbc.url";

    protected Connection connection;

    public WikittyServiceJDBC(Properties options) {
        try {
            connection = DriverManager.getConnection(options.getProperty(JDBC_URL), options);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the wikitty database", e);
        }
    }
}
