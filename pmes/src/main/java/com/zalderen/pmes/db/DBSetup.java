package com.zalderen.pmes.db;

import com.zalderen.pmes.util.ConfigManager;

import java.io.File;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Prepares this machine's layout for the service: the folders under /tmp/pmes and the database
 * file of the settings, created from the shipped schema.sql and seeded with DBController.main
 * (group admin, user test / test1234) when absent. The start script runs main before the service.
 */
public class DBSetup {

    private static final String ROOT = "/tmp/pmes";
    private static final String[] FOLDERS = {"tmp", "clients", "shared", "gcube", "ftp", "cdmi"};

    public static void main(String[] args) throws Exception {
        for (String folder : FOLDERS) {
            new File(ROOT, folder).mkdirs();
        }
        String dbFile = ConfigManager.getConfigManager().DATABASE_FILE;
        // The start script and test runs of other modules or checkouts may prepare the same file at once
        try (FileChannel lock = FileChannel.open(Paths.get(ROOT, ".pmes.db.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock l = lock.lock()) {
            if (!new File(dbFile).exists()) {
                String schema;
                try (InputStream in = DBSetup.class.getResourceAsStream("/schema.sql")) {
                    schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
                        Statement statement = conn.createStatement()) {
                    for (String sql : schema.split(";")) {
                        if (!sql.trim().isEmpty()) {
                            statement.executeUpdate(sql);
                        }
                    }
                }
                DBController.main(new String[0]);
            }
        }
    }
}
