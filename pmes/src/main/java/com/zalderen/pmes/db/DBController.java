/*
 * Stores the service's persistent state in one SQLite file through static JDBC methods. The state
 * covers groups, users with salted password hashes, registered applications with their ordered
 * arguments, storages, per-user context variables, jobs and accounting rows. Each public method
 * opens a connection with getConnection, runs one or a few prepared statements and closes the
 * connection in a finally block, turning checked exceptions into RuntimeException. Jobs are
 * written by insertJob with status and needs as Java-serialized BLOBs, the JSDL and monitor as XML
 * text and dates as Date.toString() text, and getRSToJob reverses each encoding. Class loading
 * requires the database file to exist and brings every user's default storages in line with the
 * configuration. Adding, changing or removing a user may also run an external trigger script.
 */
package com.zalderen.pmes.db;

import com.zalderen.pmes.accounting.AccountingRecord;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobNeeds;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.HPCProfileApplicationType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.ObjectFactory;
import com.zalderen.pmes.types.db.Application;
import com.zalderen.pmes.types.db.Argument;
import com.zalderen.pmes.types.db.StorageElement;
import com.zalderen.pmes.types.db.UserInfo;
import com.zalderen.pmes.util.ConfigManager;

import integratedtoolkit.types.monitor.jaxb.COMPSsStateType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public class DBController {

    /**
     * Table names are concatenated into the SQL text. They must match the tables already present
     * in the database file, because no code here creates tables.
     */
    private static final String GROUP_TABLE = "groups";
    private static final String USER_TABLE = "users";
    private static final String APP_TABLE = "applications";
    private static final String JOBS_TABLE = "jobs";
    private static final String ACCOUNTING_TABLE = "accounting";
    private static final String ARG_TABLE = "arguments";
    private static final String STORAGE_TABLE = "storage";
    private static final String CONTEXT_TABLE = "context_vars";

    /**
     * Read once from the configuration when the class loads. Every later connection uses this
     * value, and it is declared above the static block so it is already set when that block runs.
     */
    private static final String DB_FILE = ConfigManager.getConfigManager().DATABASE_FILE;
    /**
     * isAdmin compares a user's group with this exact, case-sensitive string, and main seeds a
     * group with the same literal.
     */
    private static final String ADMIN_GROUP = "admin";
    /**
     * These labels are stored in the info column of storage rows. loadDefaultStorage finds a
     * user's default entries by them, so renaming one makes existing rows unrecognized and a new
     * default row is inserted at the next class load.
     */
    private static final String LOCAL_STORAGE = "Local";
    private static final String VMDISK_STORAGE = "VM Disk";
    private static final String SHAREDDISK_STORAGE = "Shared Disk";

    private static final Logger logger = Logger.getLogger("pmes.DB");

    // Set SQLite class
    static {
        try {
            // Loading the driver class registers it with DriverManager so "jdbc:sqlite:" URLs
            // resolve. If the driver is missing, class initialization fails before the database
            // file is even checked.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        // The database file is never created here. It must already exist with all tables, or class
        // loading fails.
        if ((DB_FILE == null) || (!(new File(DB_FILE)).exists())) {
            throw new RuntimeException("Database " + DB_FILE + " does not exist.");
        }

        // On every load, each existing user's default storages are made to match the current
        // configuration. The Shared Disk entry is only checked when a shared disk path is
        // configured.
        logger.info("* Checking user default storages");
        // getUsers already opens a connection here, inside static initialization. That works
        // because DB_FILE and logger are declared above the static block and are set before it
        // runs.
        for (String username : getUsers()) {
            // Check default Local storage
            loadDefaultStorage(ConfigManager.getConfigManager().TEMP_DIR, ConfigManager.getConfigManager().BES_USER, LOCAL_STORAGE, false, username);

            // Check default VM Disk (also default working dir)
            loadDefaultStorage(ConfigManager.getConfigManager().CWD_NAME, ConfigManager.getConfigManager().CLOUD_VM_USER, VMDISK_STORAGE, true, username);

            // Check default Shared Disk (also default working dir)
            if (ConfigManager.getConfigManager().SHAREDDISK_PATH != null &&
                    !ConfigManager.getConfigManager().SHAREDDISK_PATH.isEmpty()) {
                // The endpoint passed here is only the shared disk name; loadDefaultStorage
                // appends the owner, matching the path insertUser builds.
                loadDefaultStorage(ConfigManager.getConfigManager().SHARED_DISK_NAME, ConfigManager.getConfigManager().CLOUD_VM_USER, SHAREDDISK_STORAGE, true, username);
            }
        }

        logger.info("* DB Initialization completed");
    }

    /**
     * Keeps at most one default storage of type info per owner. A missing type is inserted. An
     * existing type whose url or storage user no longer matches the configuration is deleted by
     * type and reinserted. An exact match is left untouched.
     */
    private static void loadDefaultStorage(String endpoint, String user, String info, boolean isTarget, String owner) {
        // For Local and VM Disk the configured value is used unchanged as the url, so all users
        // share the same path string.
        String storagePath = endpoint;
        if (info.equals(SHAREDDISK_STORAGE)) {
            // Shared disk entries are per user, so endpoint "/shared" for owner "u1" gives
            // "/shared/u1".
            storagePath = endpoint + File.separator + owner;
        }
        // Two separate lookups: one by type and owner, one by exact url, storage user and owner.
        // For example, if TEMP_DIR changes from one directory to another, a Local row still exists
        // for the owner but no row has the new url, so the old row is replaced.
        boolean sameStorageType = checkStorage(info, owner);
        boolean sameStorage = checkStorage(storagePath, user, owner);
        if (sameStorageType) {
            if (!sameStorage) {
                logger.debug("Administrator has changed configuration of " + info + ". Storage Updated.");
                // Deleting by type removes every row of that type for the owner, so after the
                // reinsert exactly one default row of this type remains.
                removeStorage(info, owner);
                // Default storages are always stored with a null password.
                insertStorage(storagePath, user, null, info, isTarget, owner);
            }
        } else {
            logger.debug("Default storage " + info + " not found for user " + owner + ". New entry Created.");
            insertStorage(storagePath, user, null, info, isTarget, owner);
        }
    }

    /**
     * All members are static, so the class is only used through its static methods.
     */
    private DBController() {
        //this class cannot be instantiated
    }

    public static void insertGroup(String group) {
        logger.info("Insert new Group: " + group);
        Connection conn = getConnection();
        try {
            // The single placeholder means the groups table has exactly one column, the group
            // name.
            PreparedStatement statement = conn.prepareStatement("insert into " + GROUP_TABLE + " values(?)");
            statement.setString(1, group);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * The order matters. The new group is created first so users can be moved to it, and the old
     * group is removed last because removeGroup refuses while any user still belongs to it.
     */
    public static void updateGroup(String currentGroup, String newGroup) {
        logger.info("Update group: " + currentGroup + " with " + newGroup);
        // The new group is inserted on its own connection before the users are moved, so it exists
        // even if moving users fails afterwards.
        insertGroup(newGroup);
        Connection conn = getConnection();
        try {
            // The update for each user runs on the same connection while this result set is still
            // being read. With the connection's default auto-commit, each update is committed as
            // soon as it runs.
            PreparedStatement statement = conn.prepareStatement("select username from " + USER_TABLE + " where groupname = ?");
            statement.setString(1, currentGroup);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                String username = rs.getString(1);
                // A new statement is prepared for every user found. For a group with three users,
                // three updates run, one per username.
                PreparedStatement updateUser = conn.prepareStatement("update users set groupname = ? where username = ?");
                updateUser.setObject(1, newGroup);
                updateUser.setObject(2, username);
                updateUser.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
        try {
            // removeGroup runs after the move has been committed. If it still finds a user in the
            // old group, for example one added in the meantime, it throws, and the new group and
            // the moved users stay as they are.
            removeGroup(currentGroup);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Refuses to delete a group that still has users. The check and the delete run on separate
     * connections.
     */
    public static void removeGroup(String group) throws RuntimeException {
        logger.info("Remove group: " + group);
        Connection conn = getConnection();
        try {
            // The refusal is thrown inside this try block, so the catch below, which takes any
            // Exception, wraps it in a second RuntimeException before it reaches the caller.
            PreparedStatement usersStatement = conn.prepareStatement("select username from " + USER_TABLE + " where groupname = ?");
            usersStatement.setString(1, group);
            ResultSet rs = usersStatement.executeQuery();
            // Check if some user belongs to this group before delete it
            if (rs.next()) {
                logger.info("Some users are assigned to this group. Cannot be erased.");
                throw new RuntimeException("Some users are assigned to this group. Cannot be erased.");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }

        conn = getConnection();
        try {
            // Deleting a group name that does not exist affects no rows and raises no error.
            PreparedStatement delStatement = conn.prepareStatement("delete from " + GROUP_TABLE + " where groupname = ?");
            delStatement.setString(1, group);
            delStatement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static List<String> getGroups() {
        Connection conn = getConnection();
        try {
            // There is no ORDER BY, so the list follows whatever order SQLite returns. An empty
            // table gives an empty list.
            PreparedStatement statement = conn.prepareStatement("select groupname from " + GROUP_TABLE);
            ResultSet rs = statement.executeQuery();
            List<String> groups = new LinkedList<>();
            while (rs.next()) {
                groups.add(rs.getString(1));
            }
            return groups;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Returns null when the user does not exist.
     */
    public static String getUserGroup(String username) {

        Connection conn = getConnection();
        try {
            // Only the first matching row is used, so the result is one group name or null.
            PreparedStatement statement = conn.prepareStatement("select groupname from " + USER_TABLE + " where username = ?");
            statement.setString(1, username);
            ResultSet rs = statement.executeQuery();
            String group = null;
            if (rs.next()) {
                group = rs.getString(1);
            }
            return group;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static List<String> getUsers() {
        Connection conn = getConnection();
        try {
            // This also drives the default-storage check in the static initializer, which visits
            // each username returned here.
            PreparedStatement statement = conn.prepareStatement("select username from " + USER_TABLE);
            ResultSet rs = statement.executeQuery();
            List<String> users = new LinkedList<>();
            while (rs.next()) {
                users.add(rs.getString(1));
            }
            return users;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static List<UserInfo> getUsersWithGroups() {
        Connection conn = getConnection();
        try {
            // Each row becomes a UserInfo built from the username and group name, in the table's
            // row order.
            PreparedStatement statement = conn.prepareStatement("select username, groupname from " + USER_TABLE);
            ResultSet rs = statement.executeQuery();
            List<UserInfo> usersInfo = new LinkedList<>();
            while (rs.next()) {
                UserInfo ui = new UserInfo(rs.getString(1), rs.getString(2));
                usersInfo.add(ui);
            }
            return usersInfo;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * An unknown user is not an admin.
     */
    public static boolean isAdmin(String username) {
        Connection conn = getConnection();
        try {
            // The same query as getUserGroup. Here the group is compared with ADMIN_GROUP instead
            // of being returned.
            PreparedStatement statement = conn.prepareStatement("select groupname from " + USER_TABLE + " where username = ?");
            statement.setString(1, username);
            ResultSet rs = statement.executeQuery();
            boolean isAdmin = false;
            if (rs.next()) {
                String group = rs.getString(1);
                isAdmin = group.equals(ADMIN_GROUP);
            }
            return isAdmin;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * The password is hashed with a fresh salt and only the hash and salt are stored. The trigger
     * runs after the user row is written, and a missing trigger file only logs a warning.
     */
    public static void insertUser(String username, String group, String password) {
        logger.info("Insert new User: " + username + " with group: " + group);
        Connection conn = getConnection();
        // The salt and hash are computed before the insert. A null hash is still written to the
        // row; checkUserPassword then never matches for this user, and the trigger below is
        // skipped.
        byte[] salt = Encryptor.getNextSalt();
        byte[] hash = Encryptor.hash(password, salt);
        try {
            // The users table has four columns in this order: username, group name, password hash
            // and salt. The hash and salt are bound as BLOBs.
            PreparedStatement statement = conn.prepareStatement("insert into " + USER_TABLE + " values(?, ?, ?, ?)");
            statement.setString(1, username);
            statement.setString(2, group);
            statement.setObject(3, hash, Types.BLOB);
            statement.setObject(4, salt, Types.BLOB);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }

        // The trigger runs only when a path is configured, the path is not empty and the file
        // exists. A missing file logs two warnings but does not stop the user from being created.
        if (ConfigManager.getConfigManager().TRIGGER_USER_ADD != null &&
                !ConfigManager.getConfigManager().TRIGGER_USER_ADD.isEmpty()) {

            if ((new File(ConfigManager.getConfigManager().TRIGGER_USER_ADD)).exists()) {
                if (hash != null) {
                    executeTrigger("UserAdd", ConfigManager.getConfigManager().TRIGGER_USER_ADD, username, hash, salt);
                } else {
                    logger.warn("Error executing UserAdd trigger script: hash not available");
                }
            } else {
                logger.warn("Error executing UserAdd trigger script: file doesn't exist");
                logger.warn(" - " + ConfigManager.getConfigManager().TRIGGER_USER_ADD);
            }
        }

        // Add default storages

        // Add Local default storage
        insertStorage(ConfigManager.getConfigManager().TEMP_DIR, ConfigManager.getConfigManager().BES_USER, null, LOCAL_STORAGE, false, username);

        // Add VM Disk default storage (defined also as working directory)
        insertStorage(ConfigManager.getConfigManager().CWD_NAME, ConfigManager.getConfigManager().CLOUD_VM_USER,
                null, VMDISK_STORAGE, true, username);

        // Add Shared Disk default storage (defined also as working directory)
        if (ConfigManager.getConfigManager().SHAREDDISK_PATH != null &&
                !ConfigManager.getConfigManager().SHAREDDISK_PATH.isEmpty()) {
            // The Shared Disk url is the configured name plus the username, for example name
            // "shared" and user "u1" give "shared/u1" on a system with "/" as separator. This
            // matches the path that loadDefaultStorage expects.
            insertStorage(ConfigManager.getConfigManager().SHARED_DISK_NAME + File.separator + username, ConfigManager.getConfigManager().CLOUD_VM_USER,
                    null, SHAREDDISK_STORAGE, true, username);
        }
    }

    /**
     * A new salt is generated on every change, so the stored hash changes even when the password
     * is the same.
     */
    public static void updateUserPassword(String username, String password) {
        Connection conn = getConnection();
        byte[] salt = Encryptor.getNextSalt();
        byte[] hash = Encryptor.hash(password, salt);
        try {
            // An unknown username updates no rows and raises no error, and the UserMod trigger
            // below still runs for it.
            PreparedStatement statement = conn.prepareStatement("update " + USER_TABLE + " set password = ?, salt = ? where username = ?");
            statement.setObject(1, hash, Types.BLOB);
            statement.setObject(2, salt, Types.BLOB);
            statement.setString(3, username);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }

        // Same trigger rules as insertUser, with the UserMod script.
        if (ConfigManager.getConfigManager().TRIGGER_USER_MOD != null &&
                !ConfigManager.getConfigManager().TRIGGER_USER_MOD.isEmpty()) {

            if ((new File(ConfigManager.getConfigManager().TRIGGER_USER_MOD)).exists()) {
                if (hash != null) {
                    executeTrigger("UserMod", ConfigManager.getConfigManager().TRIGGER_USER_MOD, username, hash, salt);
                } else {
                    logger.warn("Error executing UserMod trigger script: hash not available");
                }
            } else {
                logger.warn("Error executing UserMod trigger script: file doesn't exist");
                logger.warn(" - " + ConfigManager.getConfigManager().TRIGGER_USER_MOD);
            }
        }
    }

    public static void removeUser(String username) {
        logger.info("Remove user: " + username);
        Connection conn = getConnection();
        try {
            // Only the user row is deleted here. Storage, application, context, job and accounting
            // rows owned by the user are left in place.
            PreparedStatement statement = conn.prepareStatement("delete from " + USER_TABLE + " where username = ?");
            statement.setString(1, username);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }

        if (ConfigManager.getConfigManager().TRIGGER_USER_DEL != null &&
                !ConfigManager.getConfigManager().TRIGGER_USER_DEL.isEmpty()) {

            if ((new File(ConfigManager.getConfigManager().TRIGGER_USER_DEL)).exists()) {
                // The deletion trigger receives only the username, since there is no password data
                // to pass.
                executeTriggerDeletion(ConfigManager.getConfigManager().TRIGGER_USER_DEL, username);
            } else {
                logger.warn("Error executing UserDel trigger script: file doesn't exist");
                logger.warn(" - " + ConfigManager.getConfigManager().TRIGGER_USER_DEL);
            }
        }


    }

    /**
     * Re-hashes the given password with the stored salt and compares byte by byte. A row with a
     * null hash or salt never matches.
     */
    public static boolean checkUserPassword(String username, String password) {

        Connection conn = getConnection();
        try {
            // Only the hash and salt columns are read. The comparison happens in Java rather than
            // in SQL.
            PreparedStatement statement = conn.prepareStatement("select password,salt from " + USER_TABLE + " where username = ?");
            statement.setString(1, username);
            ResultSet rs = statement.executeQuery();
            // An unknown user gives false, the same result as a wrong password.
            if (!rs.next()) {
                return false;
            }
            // The BLOB columns come back from the driver as byte arrays and are cast directly.
            byte[] hash = (byte[]) rs.getObject(1);
            byte[] salt = (byte[]) rs.getObject(2);

            if (hash == null || salt == null) {
                return false;
            }
            // Arrays.equals returns true only when both arrays have the same length and the same
            // bytes. For example, a hash one byte shorter than the stored one never matches.
            return Arrays.equals(Encryptor.hash(password, salt), hash);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Runs a user add/modify trigger script under /bin/sh. The "sh" element fills $0, so the
     * script receives the username as $1, the Base64 hash as $2, the Base64 salt as $3 and the
     * fixed number as $4. Failures and timeouts are only logged and never propagate to the caller.
     */
    private static void executeTrigger(String triggerType, String path, String username, byte[] hash, byte[] salt) {
        // Values are passed as positional parameters so the shell does not interpret them
        String[] triggerCommand = new String[]{"/bin/sh", "-c", path + " \"$1\" \"$2\" \"$3\" \"$4\"", "sh", username,
                DatatypeConverter.printBase64Binary(hash),
                DatatypeConverter.printBase64Binary(salt), String.valueOf(Encryptor.ITERATIONS)};

        UserTriggerExecutor ute = null;
        Process process = null;
        try {
            // exec with a String array passes each element as one argument, so the -c text reaches
            // the shell as a single string.
            process = Runtime.getRuntime().exec(triggerCommand);
            // The executor thread is started and this thread waits for it in join. Its exit status
            // is read only after join returns.
            ute = new UserTriggerExecutor(process);
            ute.start();
            // TRIGGER_TIMEOUT is read as whole seconds, so "30" waits 30000 ms. A value that is
            // not an integer throws NumberFormatException, which the catch below logs as an
            // execution error.
            ute.join(Integer.valueOf(ConfigManager.getConfigManager().TRIGGER_TIMEOUT) * 1000);
            // A null exit status means the executor thread had not finished when join returned,
            // which is reported as a timeout.
            if (ute.getExitStatus() != null) {
                if (ute.getExitStatus() == 0) {
                    logger.debug(triggerType + " trigger script success");
                } else {
                    logger.warn("Error executing " + triggerType + " trigger script: bad exit status (" +
                            ute.getExitStatus() + ")");
                }
            } else {
                logger.warn("Error executing " + triggerType + " trigger script: timeout");
            }
            // The process is destroyed whether or not it finished, so a script still running after
            // the timeout is killed.
            ute.interrupt();
            process.destroy();
        } catch (Exception e) {
            // Any failure, including a bad timeout value or a script that cannot be started, ends
            // up here. The thread and process are cleaned up only if they were created before the
            // failure.
            logger.warn("Error executing " + triggerType + " trigger script: execution error", e);
            if (ute != null) {
                ute.interrupt();
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Same protocol as executeTrigger, but the only argument is the username, passed as $1.
     */
    private static void executeTriggerDeletion(String path, String username) {
        // The username is passed as a positional parameter so the shell does not interpret it
        String[] triggerCommand = new String[]{"/bin/sh", "-c", path + " \"$1\"", "sh", username};

        UserTriggerExecutor ute = null;
        Process process = null;
        try {
            // The same command layout as executeTrigger. A username with spaces or quotes arrives
            // as one $1 value.
            process = Runtime.getRuntime().exec(triggerCommand);
            ute = new UserTriggerExecutor(process);
            ute.start();
            // The timeout has the same meaning as in executeTrigger: whole seconds from
            // configuration, multiplied by 1000 for join.
            ute.join(Integer.valueOf(ConfigManager.getConfigManager().TRIGGER_TIMEOUT) * 1000);
            if (ute.getExitStatus() != null) {
                if (ute.getExitStatus() == 0) {
                    logger.debug("UserDel trigger script success");
                } else {
                    logger.warn("Error executing userDel trigger script: bad exit status (" +
                            ute.getExitStatus() + ")");
                }
            } else {
                logger.warn("Error executing userDel trigger script: timeout");
            }
            // The process is destroyed whether or not it finished, as in executeTrigger.
            ute.interrupt();
            process.destroy();
        } catch (Exception e) {
            logger.warn("Error executing userDel trigger script: execution error", e);
            if (ute != null) {
                ute.interrupt();
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static Application getApplication(String name) {
        Connection conn = getConnection();
        try {
            // The lookup is by name only, across all users. If several users own an application
            // with this name, the first row returned is used.
            PreparedStatement statement = conn.prepareStatement("select * from " + APP_TABLE + " where name = ?");
            statement.setString(1, name);
            ResultSet rs = statement.executeQuery();
            // The row is turned into an Application before the finally block closes the
            // connection. This order is needed because getApplication(rs, conn) runs its argument
            // query on that same connection.
            return rs.next() ? getApplication(rs, conn) : null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static List<Application> getApplicationList() {
        Connection conn = getConnection();
        try {
            // Returns the applications of every user, public or not.
            PreparedStatement statement = conn.prepareStatement("select * from " + APP_TABLE);
            ResultSet rs = statement.executeQuery();
            return getAppList(rs, conn);
        } catch (SQLException | MalformedURLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static List<Application> getApplicationList(boolean compss) {
        Connection conn = getConnection();
        try {
            // Selects by the compss flag only, across all users.
            PreparedStatement statement = conn.prepareStatement("select * from " + APP_TABLE + " where compss = ?");
            statement.setBoolean(1, compss);
            ResultSet rs = statement.executeQuery();
            return getAppList(rs, conn);
        } catch (SQLException | MalformedURLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static List<Application> getApplicationList(String username) {
        Connection conn = getConnection();
        try {
            // Returns the applications owned by this user, both COMPSs and single ones, public or
            // not.
            PreparedStatement statement = conn.prepareStatement("select * from " + APP_TABLE + " where username = ?");
            statement.setString(1, username);
            ResultSet rs = statement.executeQuery();
            return getAppList(rs, conn);
        } catch (SQLException | MalformedURLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static List<Application> getApplicationListInclPublic(String username, boolean compss) {
        Connection conn = getConnection();
        try {
            // For example, user "u1" with compss true gets u1's own COMPSs applications and every
            // user's public COMPSs applications. An application that is both public and owned by
            // u1 appears once, since the OR is tested on each row.
            PreparedStatement statement = conn.prepareStatement("select * from " + APP_TABLE + " where (public = ? or username = ?) and compss = ?");
            statement.setBoolean(1, true);
            statement.setString(2, username);
            statement.setBoolean(3, compss);
            ResultSet rs = statement.executeQuery();
            return getAppList(rs, conn);
        } catch (SQLException | MalformedURLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Application columns in order: name, image, storage url, storage user, path, executable,
     * compss, username, public, wall, disk size, cores, memory, max VMs, min VMs, description.
     * getApplication reads them back by these indexes.
     */
    public static void insertApplication(Application app) {
        logger.info("Insert new Application: " + app.getName() + " from user " + app.getUsername());
        Connection conn = getConnection();
        try {
            // The placeholder count must equal the number of columns in the applications table.
            // Adding a column means changing this statement and the indexes read by
            // getApplication.
            PreparedStatement appStat = conn.prepareStatement("insert into " + APP_TABLE +
                    " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            appStat.setString(1, app.getName());
            appStat.setString(2, app.getImage());
            // A missing location or empty endpoint is stored as null url and user, which
            // getApplication turns back into an empty StorageElement.
            if (app.getLocation() != null && !app.getLocation().getEndpoint().isEmpty()) {
                appStat.setString(3, app.getLocation().getEndpoint());
                appStat.setString(4, app.getLocation().getUser());
            } else {
                appStat.setString(3, null);
                appStat.setString(4, null);
            }
            appStat.setString(5, app.getPath());
            appStat.setString(6, app.getExecutable());
            appStat.setBoolean(7, app.isCompss());
            appStat.setString(8, app.getUsername());
            appStat.setBoolean(9, app.isPub());
            // Wall time, cores and VM counts are stored as ints. Disk size and memory are stored
            // as doubles, matching the getters used in getApplication.
            appStat.setInt(10, app.getWall());
            appStat.setDouble(11, app.getDiskSize());
            appStat.setInt(12, app.getCores());
            appStat.setDouble(13, app.getMemory());
            appStat.setInt(14, app.getMaxVM());
            appStat.setInt(15, app.getMinVM());
            appStat.setString(16, app.getDescription());
            appStat.executeUpdate();

            // Argument columns: name, default, prefix, optional, application, position, username,
            // input.
            PreparedStatement argStat = conn.prepareStatement("insert into " + ARG_TABLE + " values(?,?,?,?,?,?,?,?)");

            // The position counter starts at zero for each application, so the first argument gets
            // position 0.
            int i = 0;
            // One prepared statement is reused for every argument, with all eight parameters
            // rebound before each executeUpdate.
            for (Argument arg : app.getArgs()) {
                argStat.setString(1, arg.getName());
                argStat.setString(2, arg.getDef());
                argStat.setString(3, arg.getPrefix());
                argStat.setBoolean(4, arg.isOptional());
                // The owning application's name and user are stored in every argument row.
                // removeApplication and getApplication select arguments by that pair.
                argStat.setString(5, app.getName());
                // The position preserves argument order; getApplication reads the arguments sorted
                // by it.
                argStat.setInt(6, i);
                argStat.setString(7, app.getUsername());
                argStat.setBoolean(8, arg.isInput());
                i++;
                // Each insert commits on its own under the connection's default auto-commit. If
                // one argument fails, the application row and the earlier arguments stay stored.
                argStat.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error inserting application into DB", e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Arguments are deleted before the application row. Both deletes are scoped to the owning
     * user.
     */
    public static void removeApplication(String name, String username) {
        logger.info("Remove Application: " + name + " from user " + username);
        Connection conn = getConnection();
        try {
            // Deleting a name the user does not own affects no rows, so another user's application
            // of the same name stays untouched.
            PreparedStatement statement = conn.prepareStatement("delete from " + ARG_TABLE + " where application = ? and username = ?");
            statement.setString(1, name);
            statement.setString(2, username);
            statement.executeUpdate();

            statement = conn.prepareStatement("delete from " + APP_TABLE + " where name = ? and username = ?");
            statement.setString(1, name);
            statement.setString(2, username);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Replaces the application and all its arguments by deleting and reinserting them. This is not
     * atomic: the two calls use separate connections.
     */
    public static void updateApplication(Application app) {
        // If insertApplication fails after this removal, the application and its arguments are
        // already gone.
        removeApplication(app.getName(), app.getUsername());
        insertApplication(app);
    }

    public static List<StorageElement> getStoragesList(boolean isTarget) {
        Connection conn = getConnection();
        try {
            // No username filter, so storages of every user are returned.
            PreparedStatement statement = conn.prepareStatement("select * from " + STORAGE_TABLE + " where target = ?");
            statement.setBoolean(1, isTarget);
            ResultSet rs = statement.executeQuery();
            List<StorageElement> storages = new LinkedList<>();
            while (rs.next()) {
                // Storage columns: 1 url, 2 storage user, 3 password, 4 info, 5 target, 6
                // username.
                String endpoint = rs.getString(1);
                String storageUser = rs.getString(2);
                String storagePassword = rs.getString(3);
                String info = rs.getString(4);
                // The owner is read from column 6 because this query spans all users. The per-user
                // variant below takes it from its parameter instead.
                String username = rs.getString(6);
                // The target flag comes from the parameter, which equals the column value because
                // the query filters on it.
                storages.add(new StorageElement(endpoint, storageUser, storagePassword, info, isTarget, username));
            }
            return storages;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static List<StorageElement> getStoragesList(String username, boolean isTarget) {
        Connection conn = getConnection();
        try {
            // Filters by owner and target flag together. For example, username "u1" and isTarget
            // true returns u1's VM Disk and Shared Disk defaults and any other target storages u1
            // owns.
            PreparedStatement statement = conn.prepareStatement("select * from " + STORAGE_TABLE + " where username = ? and target = ?");
            statement.setString(1, username);
            statement.setBoolean(2, isTarget);
            ResultSet rs = statement.executeQuery();
            List<StorageElement> storages = new LinkedList<>();
            while (rs.next()) {
                String endpoint = rs.getString(1);
                String storageUser = rs.getString(2);
                String storagePassword = rs.getString(3);
                String info = rs.getString(4);
                storages.add(new StorageElement(endpoint, storageUser, storagePassword, info, isTarget, username));
            }
            return storages;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static StorageElement getStorage(String endpoint, String storageUser, String username) {
        Connection conn = getConnection();
        try {
            // A storage is identified by url, storage user and owner together. The same url under
            // another storage user is a different row.
            PreparedStatement statement = conn.prepareStatement("select * from " + STORAGE_TABLE + " where url = ? and storageUser = ? and username = ?");
            statement.setString(1, endpoint);
            statement.setString(2, storageUser);
            statement.setString(3, username);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                String storagePassword = rs.getString(3);
                String info = rs.getString(4);
                boolean isTarget = rs.getBoolean(5);
                return new StorageElement(endpoint, storageUser, storagePassword, info, isTarget, username);
            } else {
                // A missing storage ends in a RuntimeException wrapping this Exception, so callers
                // never receive null from this method.
                throw new Exception("Requested storage not found");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Variant that reuses the caller's connection. It throws when no row matches, and
     * getApplication catches that to fall back to an empty storage.
     */
    private static StorageElement getStorage(String endpoint, String storageUser, String username, Connection conn) throws Exception {
        // This variant does not close the connection. The caller, getApplication, keeps it open
        // and closes it later.
        PreparedStatement statement = conn.prepareStatement("select * from " + STORAGE_TABLE + " where url = ? and storageUser = ? and username = ?");
        statement.setString(1, endpoint);
        statement.setString(2, storageUser);
        statement.setString(3, username);
        ResultSet rs = statement.executeQuery();
        StorageElement res = null;
        if (rs.next()) {
            String storagePassword = rs.getString(3);
            String info = rs.getString(4);
            boolean isTarget = rs.getBoolean(5);
            res = new StorageElement(endpoint, storageUser, storagePassword, info, isTarget, username);
        } else {
            throw new Exception("Requested storage not found");
        }
        return res;
    }

    public static void insertStorage(StorageElement storage) {
        logger.info("Insert new Storage");
        Connection conn = getConnection();
        try {
            // The six storage columns in order are url, storage user, password, info, target and
            // owner. getStoragesList reads them back by these indexes.
            PreparedStatement statement = conn.prepareStatement("insert into " + STORAGE_TABLE + " values(?,?,?,?,?,?)");
            statement.setString(1, storage.getEndpoint());
            statement.setString(2, storage.getUser());
            statement.setString(3, storage.getPassword());
            statement.setString(4, storage.getInfo());
            statement.setBoolean(5, storage.isTarget());
            statement.setString(6, storage.getOwner());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void removeStorage(StorageElement storage) {
        logger.info("Remove Storage");
        Connection conn = getConnection();
        try {
            // Removal matches url, storage user and owner. The info label and target flag are not
            // compared, so any row with those three values is deleted.
            PreparedStatement statement = conn.prepareStatement("delete from " + STORAGE_TABLE + " where url = ? and storageUser = ? and username = ?");
            statement.setString(1, storage.getEndpoint());
            statement.setString(2, storage.getUser());
            statement.setString(3, storage.getOwner());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    private static void insertStorage(
            String endpoint, String user, String password, String info, boolean isTarget, String owner) {
        Connection conn = getConnection();
        try {
            // Same column order as the public insertStorage, taking separate values instead of a
            // StorageElement.
            PreparedStatement statement = conn.prepareStatement("insert into " + STORAGE_TABLE + " values(?,?,?,?,?,?)");
            statement.setString(1, endpoint);
            statement.setString(2, user);
            statement.setString(3, password);
            statement.setString(4, info);
            statement.setBoolean(5, isTarget);
            statement.setString(6, owner);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    private static boolean checkStorage(String endpoint, String user, String owner) {
        boolean exist = false;
        Connection conn = getConnection();
        try {
            // Exact match on url, storage user and owner. loadDefaultStorage uses it to tell
            // whether the configured storage is already present.
            PreparedStatement statement = conn.prepareStatement("select * from " + STORAGE_TABLE + " where url = ? and storageUser = ? and username = ?");
            statement.setString(1, endpoint);
            statement.setString(2, user);
            statement.setString(3, owner);
            ResultSet rs = statement.executeQuery();
            exist = rs.next();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
        return exist;
    }

    /**
     * Matches by storage type and owner only, regardless of url or storage user.
     */
    private static boolean checkStorage(String info, String owner) {
        boolean exist = false;
        Connection conn = getConnection();
        try {
            // Only the existence of a row matters, and its columns are not read.
            // loadDefaultStorage and insertJob use it to decide whether to insert.
            PreparedStatement statement = conn.prepareStatement("select * from " + STORAGE_TABLE + " where info = ? and username = ?");
            statement.setString(1, info);
            statement.setString(2, owner);
            ResultSet rs = statement.executeQuery();
            exist = rs.next();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
        return exist;
    }

    /**
     * Deletes every storage of this type for the user.
     */
    public static void removeStorage(String info, String username) {
        Connection conn = getConnection();
        try {
            // Used by loadDefaultStorage to clear every default entry of one type before
            // reinserting it.
            PreparedStatement statement = conn.prepareStatement("delete from " + STORAGE_TABLE + " where info = ? and username = ?");
            statement.setString(1, info);
            statement.setString(2, username);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Context columns: 1 key, 2 value, 3 username. A repeated key keeps only the value of the last
     * row read.
     */
    public static Map<String, String> getContextVars(String username) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("select * from " + CONTEXT_TABLE + " where username = ?");
            statement.setString(1, username);
            ResultSet rs = statement.executeQuery();
            // An owner with no rows gets an empty map rather than null.
            Map<String, String> context = new HashMap<>();
            while (rs.next()) {
                context.put(rs.getString(1), rs.getString(2));
            }
            return context;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void insertContextVar(String key, String value, String username) {
        Connection conn = getConnection();
        try {
            // This method issues a plain insert and does not replace an existing key.
            // getContextVars keeps the value of the last row it reads.
            PreparedStatement statement = conn.prepareStatement("insert into " + CONTEXT_TABLE + " values(?,?,?)");
            statement.setString(1, key);
            statement.setString(2, value);
            statement.setString(3, username);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void removeContextVar(String key, String username) {
        Connection conn = getConnection();
        try {
            // The key column is named k. Every row with this key for the user is deleted.
            PreparedStatement statement = conn.prepareStatement("delete from " + CONTEXT_TABLE + " where k = ? and username = ?");
            statement.setString(1, key);
            statement.setString(2, username);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Stores a new job row and, if no application with the same name exists yet (of any user),
     * registers one from the job's description. The registration runs after the job row is closed,
     * on a new connection.
     */
    public static void insertJob(JobInstance job) {
        logger.info("Insert new job with id: " + job.getId());
        Connection conn = getConnection();
        // The name is read before the try block because the application registration further down
        // also uses the stripped value.
        String appName = job.getAppName();
        try {
            // Column order must match the jobs table and the index map read by getRSToJob.
            PreparedStatement jobStat = conn.prepareStatement("insert into " + JOBS_TABLE +
                    " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // ".tar.gz" is 7 characters, so "app.tar.gz" is stored as "app".
            if(appName.endsWith(".tar.gz")){
                appName = job.getAppName().substring(0,job.getAppName().length()-7);
            }
            jobStat.setString(1, job.getId());
            jobStat.setString(2, job.getUserName());
            jobStat.setString(3, appName);
            // Status and needs are stored with Java serialization. Renaming a Status constant, or
            // changing JobNeeds' serialized form, makes existing rows fail to load.
            jobStat.setObject(4, objectToByteArray(job.getJobStatus()), Types.BLOB);
            jobStat.setString(5, job.getJobType());
            // The JSDL is marshalled to XML text by JSDLtoXMLString. getRSToJob unmarshals it and
            // casts the result to JobDefinitionType.
            jobStat.setString(6, JSDLtoXMLString(job.getJsdl()));
            // Only COMPSs jobs carry a monitor, project and resources. Single jobs store null in
            // columns 7, 15 and 16, and getRSToJob skips those columns for them.
            if (job instanceof COMPSsJobInstance) {
                jobStat.setString(7, monitorToXMLString(job.getMonitor()));

                jobStat.setString(15, job.getProject());
                jobStat.setString(16, job.getResources());
            } else {
                jobStat.setString(7, null);

                jobStat.setString(15, null);
                jobStat.setString(16, null);
            }
            jobStat.setObject(8, objectToByteArray(job.getJobNeeds()), Types.BLOB);
            // Stored as Date.toString() text, which getRSToJob parses back with a matching
            // pattern.
            jobStat.setString(9, job.getSubmitDate().toString());
            // Start and finish dates begin empty. Later updates fill them, and getRSToJob skips
            // parsing while they are null.
            jobStat.setString(10, null);
            jobStat.setString(11, null);
            // Start, finish and elapsed times are stored as longs, beside the text date columns.
            jobStat.setLong(12, job.getStartTime());
            jobStat.setLong(13, job.getFinishTime());
            jobStat.setLong(14, job.getElapsedTime());

            jobStat.setString(17, job.getWorkingDir());
            jobStat.setString(18, job.getJobErrorMsg());
            jobStat.setString(19, job.getHostName());
            jobStat.setString(20, job.getTmpDir());
            // Stored as a boolean. getRSToJob calls setWallClockLimitReached only when it reads
            // true.
            jobStat.setBoolean(21, job.isWallClockLimitReached());

            jobStat.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }

        // The flag is set on a second connection, opened after the job row is committed, so the
        // job is stored even if the registration fails.
        boolean new_registration = false;
        conn = getConnection();
        try {
            // Existence is checked by application name only, so a name already used by another
            // user prevents registration for this one.
            PreparedStatement existApp = conn.prepareStatement("select * from " + APP_TABLE + " where name = ?");
            existApp.setString(1, appName);
            ResultSet rs = existApp.executeQuery();
            // Check if the application is already registered
            if (!rs.next()) {
                new_registration = true;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }

        if (new_registration) {
            // Register the job's application
            Application application = new Application(job.getUserName());
            application.setName(appName);
            application.setImage(job.getVMImage());

            // Only the first staging entry whose file name equals the unstripped application name
            // sets the location.
            for (DataStagingType dStage : job.getDataStaging()) {
                // The comparison uses the unstripped name. For example, job name "app.tar.gz"
                // matches a staging entry named "app.tar.gz", while the application is registered
                // as "app".
                if (!dStage.getFileName().equals(job.getAppName())) {
                    continue;
                }
                URI uri = null;
                try {
                    // A malformed source URI is thrown as a RuntimeException. By then the job row
                    // is already stored.
                    uri = new URI(dStage.getSource().getURI());
                } catch (URISyntaxException e) {
                    throw new RuntimeException(e);
                }
                if (uri != null) {
                    String endpoint = null;
                    if (uri.getHost() == null) {
                        endpoint = uri.getScheme() + "://";
                    } else {
                        endpoint = uri.getScheme() + "://" + uri.getHost();
                    }
                    StorageElement se = new StorageElement(endpoint, "", "", false, job.getUserName());
                    application.setLocation(se);
                    // The storage is only added when the owner has no storage with the same info
                    // yet.
                    if (!checkStorage(se.getInfo(), se.getOwner())) {
                        // The storage is inserted before the application. The application's
                        // location then points at the endpoint that insertApplication stores in
                        // the url column.
                        insertStorage(se);
                    }
                    // Only the path of the URI is kept. Its query and fragment are dropped.
                    application.setPath(uri.getPath());
                }
                // The loop stops after the first matching entry, even when a later entry also
                // matches.
                break;
            }

            // Executable, wall time and resource figures are copied from the job as given. No
            // defaults are applied here.
            application.setExecutable(job.getExecutable());

            if (job instanceof COMPSsJobInstance) {
                // Single jobs keep the Application's own default for the compss flag, since it is
                // set only for COMPSs jobs.
                application.setCompss(true);
            }

            // A registered application starts private, so getApplicationListInclPublic shows it
            // only to its owner.
            application.setPub(false);
            application.setWall(job.getWallClockLimit());

            application.setDiskSize(job.getDiskSize());
            application.setCores(job.getVMCores());
            application.setMemory(job.getVMMemory());
            application.setMaxVM(job.getMaxNumOfVMs());
            application.setMinVM(job.getMinNumOfVMs());
            application.setDescription(job.getAppdescription());

            // Arguments come from the first extension element of the JSDL application, which must
            // be an HPC profile application. They are named arg0, arg1, ... in order, with each
            // value as the default.
            HPCProfileApplicationType appProfile = (HPCProfileApplicationType) ((JAXBElement) job.getJsdl().getJobDescription().getApplication().getAny().get(0)).getValue();
            int i = 0;
            for (String arg : appProfile.getArgument()) {
                Argument argument = new Argument();
                // Names depend only on position. For example, arguments "-n" and "5" become arg0
                // with default "-n" and arg1 with default "5", and the prefix is left null.
                argument.setName("arg" + i);
                argument.setDef(arg);
                argument.setPrefix(null);
                application.addArg(argument);
                i++;
            }

            // Registration goes through insertApplication, so argument positions are stored
            // exactly as they were numbered here.
            insertApplication(application);
        }
    }

    public static void removeJob(JobInstance job) {
        logger.info("Remove job with id " + job.getId());
        Connection conn = getConnection();
        try {
            // Only the job row is deleted. Its accounting row is removed separately through
            // removeAccountJob.
            PreparedStatement statement = conn.prepareStatement("delete from " + JOBS_TABLE + " where id = ?");
            statement.setString(1, job.getId());

            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void updateObject(String Id, String colName, Object obj) {
        Connection conn = getConnection();
        try {
            // colName is placed into the SQL text as given, so it must be the name of a column in
            // the jobs table. The value is Java-serialized into a BLOB, as status and needs are in
            // insertJob.
            PreparedStatement statement = conn.prepareStatement("update " + JOBS_TABLE + " set " + colName + " = ? where id = ?");
            statement.setObject(1, objectToByteArray(obj), Types.BLOB);
            statement.setString(2, Id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void updateLong(String Id, String colName, Long num) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + JOBS_TABLE + " set " + colName + " = ? where id = ?");
            // The Long is unboxed for setLong, so a null num throws a NullPointerException here.
            statement.setLong(1, num);
            statement.setString(2, Id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void updateText(String Id, String colName, String text) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + JOBS_TABLE + " set " + colName + " = ? where id = ?");
            // Used for text columns such as the dates, which must then follow Date.toString()
            // format for getRSToJob to parse them.
            statement.setString(1, text);
            statement.setString(2, Id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void updateBoolean(String Id, String colName, boolean b) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + JOBS_TABLE + " set " + colName + " = ? where id = ?");
            // A job id that does not exist updates no rows in any of these update methods, and no
            // error is raised.
            statement.setBoolean(1, b);
            statement.setString(2, Id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Returns a job to PENDING with its run data cleared. The error message is set to a single
     * space rather than null. The JSDL, needs, submit date, working dir and tmp dir are kept.
     */
    public static void resetJobValues(String Id) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + JOBS_TABLE + " set status = ?, monitor = ?, " +
                    "startdate = ?, finishdate = ?, starttime = ?, finishtime = ?, elapsedtime = ?, errormsg = ?, hostname = ?, " +
                    "wallreached = ? where id = ?");
            // PENDING is serialized the same way as insertJob serializes the status, so getRSToJob
            // reads it back with the same cast.
            statement.setObject(1, objectToByteArray(JobInstance.Status.PENDING), Types.BLOB);
            statement.setString(2, null);
            statement.setString(3, null);
            statement.setString(4, null);
            // Times go back to zero and dates to null, so getRSToJob skips date parsing and
            // recomputes an elapsed time from the zero start and finish times.
            statement.setLong(5, 0);
            statement.setLong(6, 0);
            statement.setLong(7, 0);
            statement.setString(8, " ");
            statement.setString(9, null);
            statement.setBoolean(10, false);
            statement.setString(11, Id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Keyed by job id; rows with the same id keep only the last one read.
     */
    public static Map<String, JobInstance> getJobs() {
        Connection conn = getConnection();
        // A ConcurrentHashMap accepts no null keys, so a row with a null id would fail at put.
        // Callers may share the returned map across threads.
        Map<String, JobInstance> jobsList = new ConcurrentHashMap<>();

        try {
            PreparedStatement statement = conn.prepareStatement("select * from " + JOBS_TABLE);
            ResultSet rs = statement.executeQuery();

            while (rs.next()) {
                // Any row that cannot be decoded, whether its status class, XML or dates fail,
                // aborts the whole load with a RuntimeException.
                JobInstance job = getRSToJob(rs);
                jobsList.put(job.getId(), job);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
        return jobsList;
    }

    public static JobInstance getJob(String Id) {
        Connection conn = getConnection();
        JobInstance job = null;
        try {
            PreparedStatement statement = conn.prepareStatement("select * from " + JOBS_TABLE + " where id = ?");
            statement.setString(1, Id);
            ResultSet rs = statement.executeQuery();

            if (rs.next()) {
                // Only the first row with this id is decoded. When none matches, the method
                // returns null.
                job = getRSToJob(rs);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
        return job;
    }

    /**
     * Creates the accounting row with counters, price and duration at zero and start and finish
     * dates null. The accountJob* and increment* methods fill these in later.
     */
    public static void accountJob(JobInstance job) {
        logger.info("Insert new Account job");
        Connection conn = getConnection();
        // Both counters start at zero and are filled from the staging entries below.
        Integer numInputFiles = 0;
        Integer numOutputFiles = 0;
        String appName = job.getAppName();
        try {
            PreparedStatement statement = conn.prepareStatement("insert into " + ACCOUNTING_TABLE +
                    " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            statement.setString(1, job.getId());
            statement.setString(2, job.getUserName());
            // Unlike insertJob, the name is stored here without removing a ".tar.gz" suffix.
            statement.setString(3, appName);
            statement.setString(4, job.getJobType());
            statement.setObject(5, objectToByteArray(job.getJobStatus()), Types.BLOB);
            statement.setObject(6, objectToByteArray(job.getJobNeeds()), Types.BLOB);
            // A "Direction" attribute of "in" or "out" decides the count. Without it, an entry
            // with a source counts as input, even if it also has a target. Only entries with just
            // a target count as output.
            for (DataStagingType ds : job.getDataStaging()) {
                // For example, one entry with Direction "in", one with a source and a target but
                // no Direction, and one with only a target give 2 inputs and 1 output. A Direction
                // value other than "in" or "out" counts for neither.
                if (ds.getOtherAttributes().get(new QName("Direction")) != null) {
                    String direction = ds.getOtherAttributes().get(new QName("Direction"));
                    if (direction.equals("in")) {
                        numInputFiles++;
                    }
                    if (direction.equals("out")) {
                        numOutputFiles++;
                    }
                } else {
                    if (ds.getSource() != null) {
                        numInputFiles++;
                    } else {
                        if (ds.getTarget() != null) {
                            numOutputFiles++;
                        }
                    }
                }
            }
            statement.setInt(7, numInputFiles);
            statement.setInt(8, numOutputFiles);
            // The data-in and data-out totals start at zero. incrementDataIn and incrementDataOut
            // add to them later.
            statement.setInt(9, 0);
            statement.setInt(10, 0);
            statement.setFloat(11, 0.00f);
            // The submit date is stored as Date.toString() text, the same format insertJob uses
            // for the jobs table.
            statement.setString(12, job.getSubmitDate().toString());
            statement.setString(13, null);
            statement.setString(14, null);
            statement.setLong(15, 0);

            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void clearAccountJobs(String username) {
        Connection conn = getConnection();
        try {
            // Deletes every accounting row of the user. Their job rows are not touched.
            PreparedStatement statement = conn.prepareStatement("delete from " + ACCOUNTING_TABLE + " where username = ?");
            statement.setString(1, username);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void removeAccountJob(AccountingRecord record) {
        logger.info("Remove account job");
        Connection conn = getConnection();
        try {
            // Matches by job id only. Every accounting row with that id is deleted.
            PreparedStatement statement = conn.prepareStatement("delete from " + ACCOUNTING_TABLE + " where jobid = ?");
            statement.setString(1, record.getJobId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void removeAccountJob(String Id) {
        logger.info("Remove account job");
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("delete from " + ACCOUNTING_TABLE + " where jobid = ?");
            statement.setString(1, Id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static List<AccountingRecord> getAccountJobs() {
        Connection conn = getConnection();
        List<AccountingRecord> accList = null;

        try {
            // The whole table is decoded. An empty table gives an empty list rather than null.
            PreparedStatement statement = conn.prepareStatement("select * from " + ACCOUNTING_TABLE);
            ResultSet rs = statement.executeQuery();

            accList = getAccountingList(rs);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
        return accList;
    }

    public static List<AccountingRecord> getAccountJobs(String username) {
        Connection conn = getConnection();
        List<AccountingRecord> accList = null;

        try {
            PreparedStatement statement = conn.prepareStatement("select * from " + ACCOUNTING_TABLE + " where username = ?");
            statement.setString(1, username);
            ResultSet rs = statement.executeQuery();

            accList = getAccountingList(rs);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
        return accList;
    }

    public static List<AccountingRecord> getAccountJobsById(String Id) {
        Connection conn = getConnection();
        List<AccountingRecord> accList = null;

        try {
            // Returns a list because the query can match more than one row with the same job id.
            PreparedStatement statement = conn.prepareStatement("select * from " + ACCOUNTING_TABLE + " where jobid = ?");
            statement.setString(1, Id);
            ResultSet rs = statement.executeQuery();

            accList = getAccountingList(rs);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
        return accList;
    }

    public static void accountJobStartDate(JobInstance job) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE + " set startdate = ? where jobid = ?");
            // getStartingDate must already be set on the job, because toString is called on it
            // here.
            statement.setString(1, job.getStartingDate().toString());
            statement.setString(2, job.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void accountJobFinishDate(JobInstance job) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE + " set finishdate = ? where jobid = ?");
            // Like the start date, the finish date is stored as Date.toString() text and must be
            // set before the call.
            statement.setString(1, job.getFinishDate().toString());
            statement.setString(2, job.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void accountJobDuration(JobInstance job) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE + " set duration = ? where jobid = ?");
            // Takes the job's current elapsed time, so the job should have it computed before this
            // call.
            statement.setLong(1, job.getElapsedTime());
            statement.setString(2, job.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void accountJobPrice(JobInstance job) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE + " set price = ? where jobid = ?");
            // Price is stored as a float and read back by getAccountingList with getFloat.
            statement.setFloat(1, job.getPrice());
            statement.setString(2, job.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void accountJobStatus(String id, JobInstance.Status status) {
        Connection conn = getConnection();
        try {
            PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE + " set status = ? where jobid = ?");
            // Serialized like the job table's status, so getAccountingList casts it back to
            // JobInstance.Status.
            statement.setObject(1, objectToByteArray(status), Types.BLOB);
            statement.setString(2, id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void incrementDataIn(JobInstance job, long size) {
        Connection conn = getConnection();
        try {
            // The addition is done in SQL, so the stored total grows without reading it into Java
            // first.
            PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE + " set datain = datain + ? where jobid = ?");
            statement.setLong(1, size);
            statement.setString(2, job.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    public static void incrementDataOut(JobInstance job, long size) {
        Connection conn = getConnection();
        try {
            // Same as incrementDataIn but for the dataout column.
            PreparedStatement statement = conn.prepareStatement("update " + ACCOUNTING_TABLE + " set dataout = dataout + ? where jobid = ?");
            statement.setLong(1, size);
            statement.setString(2, job.getId());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    private static List<Application> getAppList(
            ResultSet rs, Connection conn) throws SQLException, MalformedURLException {
        logger.debug("Retrieving applications from DB...");
        List<Application> apps = new LinkedList<>();
        // For each application row, getApplication runs a second query on the same connection
        // while this result set is still open.
        while (rs.next()) {
            Application app = getApplication(rs, conn);
            apps.add(app);
            logger.debug("- Application " + app.getName() + " added");
        }
        return apps;
    }

    /**
     * Reads the current row without advancing it. The argument query reuses the caller's
     * connection, so that connection must stay open until this returns.
     */
    private static Application getApplication(ResultSet rs, Connection conn) throws SQLException {
        // Indexes follow the column order documented on insertApplication: 1 name, 2 image, 3 and
        // 4 location, 5 path, 6 executable, 7 compss, 8 username, 9 public, 10 to 15 sizes and
        // limits, 16 description.
        String username = rs.getString(8);
        String appName = rs.getString(1);

        Application app = new Application(username);
        app.setName(appName);
        app.setImage(rs.getString(2));
        app.setPath(rs.getString(5));
        app.setExecutable(rs.getString(6));
        app.setCompss(rs.getBoolean(7));
        app.setPub(rs.getBoolean(9));
        app.setWall(rs.getInt(10));
        app.setDiskSize(rs.getDouble(11));
        app.setCores(rs.getInt(12));
        app.setMemory(rs.getDouble(13));
        app.setMaxVM(rs.getInt(14));
        app.setMinVM(rs.getInt(15));
        app.setDescription(rs.getString(16));

        // Load Application location
        String storageEndpoint = rs.getString(3);
        StorageElement loc = null;
        // A null or empty location, or one whose storage row cannot be found, becomes an empty
        // StorageElement rather than an error.
        if (storageEndpoint != null) {
            if (!storageEndpoint.isEmpty()) {
                String storageUser = rs.getString(4);
                try {
                    // The storage is looked up under the application's owner. A storage registered
                    // under another user counts as not found and falls back below.
                    loc = getStorage(storageEndpoint, storageUser, username, conn);
                } catch (Exception e) {
                    logger.error("Cannot load storage " + storageEndpoint + " for application " + app.getName());
                    logger.error("Loading default storage");
                    loc = new StorageElement();
                }

            } else {
                loc = new StorageElement();
            }
        } else {
            loc = new StorageElement();
        }
        app.setLocation(loc);

        PreparedStatement argStat = conn.prepareStatement("select * from " + ARG_TABLE +
                " where username = ? and application = ? order by position asc");
        argStat.setString(1, username);
        argStat.setString(2, appName);
        ResultSet rsArgs = argStat.executeQuery();
        while (rsArgs.next()) {
            Argument arg = new Argument();
            arg.setName(rsArgs.getString(1));
            arg.setDef(rsArgs.getString(2));
            // The value starts out equal to the stored default.
            arg.setValue(rsArgs.getString(2));
            arg.setPrefix(rsArgs.getString(3));
            // The columns follow the layout noted in insertApplication: 1 name, 2 default, 3
            // prefix, 4 optional and 8 input. Columns 5 to 7, the application, position and
            // username, are only used for filtering and ordering.
            arg.setOptional(rsArgs.getBoolean(4));
            arg.setInput(rsArgs.getBoolean(8));
            app.addArg(arg);
        }
        return app;
    }

    /**
     * Rebuilds a JobInstance from the current row of the jobs table. Columns: 1 id, 2 username, 3
     * application, 4 status, 5 type, 6 JSDL XML, 7 monitor XML, 8 needs, 9 submit, 10 start and 11
     * finish dates, 12 start time, 13 finish time, 14 elapsed time, 15 project, 16 resources, 17
     * working dir, 18 error message, 19 hostname, 20 tmp dir, 21 wall-clock-reached flag.
     */
    private static JobInstance getRSToJob(ResultSet rs) throws SQLException, ClassNotFoundException, IOException, JAXBException, ParseException {
        JobInstance job = null;
        // This pattern matches the fixed English output of Date.toString(), which is how insertJob
        // and accountJob store the dates. Changing how dates are written there requires changing
        // this pattern too.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

        String Id = rs.getString(1);
        String user = rs.getString(2);
        String appName = rs.getString(3);
        String jobType = rs.getString(5);
        String jsdl_str = rs.getString(6);
        String monitor_str = rs.getString(7);
        String submitDate = rs.getString(9);
        String startDate = rs.getString(10);
        String finishDate = rs.getString(11);
        // getLong returns 0 for a null column, so these never hold null even though they are Long
        // objects.
        Long startTime = rs.getLong(12);
        Long finishTime = rs.getLong(13);

        String project = rs.getString(15);
        String resources = rs.getString(16);

        String workingDir = rs.getString(17);
        String errorMsg = rs.getString(18);
        String hostname = rs.getString(19);
        String tmpDir = rs.getString(20);
        boolean wallClockLimitReached = rs.getBoolean(21);

        // A JAXB context is built on each call from the package of the JSDL ObjectFactory. The
        // stored XML has the root element that JSDLtoXMLString wrote, so unmarshalling yields a
        // JAXBElement.
        JAXBContext jbc = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
        Unmarshaller m = jbc.createUnmarshaller();

        StringReader reader = new StringReader(jsdl_str);
        JAXBElement element = (JAXBElement) m.unmarshal(reader);
        JobDefinitionType jsdl = (JobDefinitionType) element.getValue();


        // The job type column picks the concrete subclass. It must equal one of the two configured
        // tags.
        if (jobType.equals(ConfigManager.getConfigManager().COMPSs_JOB_TAG)) {
            job = new COMPSsJobInstance(Id, user, jsdl);
        } else if (jobType.equals(ConfigManager.getConfigManager().SINGLE_JOB_TAG)) {
            job = new SingleJobInstance(Id, user, jsdl);
        }

        // Status and needs are Java-deserialized. The stored classes must still be compatible with
        // the current ones, or this throws and getJobs or getJob wraps the error.
        job.setJobStatus((JobInstance.Status) byteArrayToObject(rs.getBytes(4)), false);
        job.setAppName(appName);
        job.setJobType(jobType);

        // The monitor, project and resources are only restored for COMPSs jobs, mirroring
        // insertJob. The monitor stays unset when it was stored as null.
        if (jobType.equals(ConfigManager.getConfigManager().COMPSs_JOB_TAG)) {
            if (monitor_str != null) {
                // A separate context from the monitor package is needed because the monitor XML
                // was written by monitorToXMLString with that package's root element.
                jbc = JAXBContext.newInstance(integratedtoolkit.types.monitor.jaxb.ObjectFactory.class.getPackage().getName());
                m = jbc.createUnmarshaller();

                reader = new StringReader(monitor_str);
                element = (JAXBElement) m.unmarshal(reader);
                COMPSsStateType monitor = (COMPSsStateType) element.getValue();

                job.setMonitor(monitor);
            }

            job.setProject(project);
            job.setResources(resources);
        }

        job.setJobNeeds((JobNeeds) byteArrayToObject(rs.getBytes(8)));
        // The submit date is parsed without a null check, so every job row must have one.
        // insertJob always writes it.
        job.setSubmitDate(dateFormat.parse(submitDate));

        if (startDate != null) {
            job.setStartingDate(dateFormat.parse(startDate));
        }

        if (finishDate != null) {
            job.setFinishDate(dateFormat.parse(finishDate));
        }

        // The stored times are restored before calcElapsedTime so that the recomputed value uses
        // them.
        job.setStartTime(startTime);
        job.setFinishTime(finishTime);
        // Elapsed time is recomputed from the start and finish times, so column 14 is never read
        // back.
        job.calcElapsedTime();

        job.setWorkingDir(workingDir);
        job.setJobErrorMsg(errorMsg);
        job.setHostName(hostname);
        // The tmp dir column is restored through setTmpShareDiskDir, while insertJob wrote it from
        // getTmpDir.
        job.setTmpShareDiskDir(tmpDir);
        if (wallClockLimitReached) {
            job.setWallClockLimitReached();
        }

        return job;
    }

    private static List<AccountingRecord> getAccountingList(
            ResultSet rs) throws SQLException, ClassNotFoundException, IOException {
        List<AccountingRecord> accountingList = new LinkedList<>();
        while (rs.next()) {
            AccountingRecord record = new AccountingRecord();
            record.setJobId(rs.getString(1));
            record.setUserName(rs.getString(2));
            record.setApplication(rs.getString(3));
            record.setType(rs.getString(4));
            // The status and requirements are decoded with the same Java deserialization used for
            // the jobs table.
            record.setStatus((JobInstance.Status) byteArrayToObject(rs.getBytes(5)));
            record.setRequirements((JobNeeds) byteArrayToObject(rs.getBytes(6)));
            record.setNumInputs(rs.getInt(7));
            record.setNumOutputs(rs.getInt(8));
            // The data totals are read as ints, although incrementDataIn and incrementDataOut add
            // long sizes.
            record.setDataIn(rs.getInt(9));
            record.setDataOut(rs.getInt(10));
            record.setPrice(rs.getFloat(11));
            // Missing dates are shown as "N/A".
            if (rs.getString(12) == null) {
                // The dates stay in their stored Date.toString() text and are not parsed here,
                // unlike getRSToJob.
                record.setSubmitDate("N/A");
            } else {
                record.setSubmitDate(rs.getString(12).toString());
            }
            if (rs.getString(13) == null) {
                record.setStartDate("N/A");
            } else {
                record.setStartDate(rs.getString(13).toString());
            }
            if (rs.getString(14) == null) {
                record.setFinishDate("N/A");
            } else {
                record.setFinishDate(rs.getString(14).toString());
            }
            // Duration is the elapsed time written by accountJobDuration, or 0 until that call.
            record.setDuration(rs.getLong(15));
            accountingList.add(record);
        }
        return accountingList;
    }

    /**
     * Every operation opens its own SQLite connection to the configured file and closes it when
     * done.
     */
    private static Connection getConnection() {
        try {
            // Each call opens a new connection. A failure to open the file is thrown as a
            // RuntimeException, so callers never receive null.
            return DriverManager.getConnection("jdbc:sqlite:" + DB_FILE);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closing the connection also releases the statements and result sets opened on it.
     */
    private static void closeConnection(Connection conn) {
        try {
            // An exception while closing is also thrown as a RuntimeException, out of the finally
            // block that called this.
            conn.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Seeds an admin group and a test user. The static initializer runs first, so the database
     * file must already exist.
     */
    public static void main(String[] args) {
        // insertUser also inserts the user's default storages and may run the UserAdd trigger, so
        // running main has those effects too.
        insertGroup("admin");
        insertUser("test", "admin", "test1234");
    }

    /**
     * Java serialization of a status or needs object into the byte array stored in BLOB columns.
     */
    private static byte[] objectToByteArray(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Any object stored this way must be Serializable, or writeObject throws and the calling
        // method wraps the IOException.
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        oos.flush();
        oos.close();
        bos.close();
        // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray still
        // returns all written bytes after close.
        return bos.toByteArray();
    }

    private static Object byteArrayToObject(byte[] array) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        // The stream header is read on construction, so an empty or corrupt array fails here
        // before readObject runs.
        ObjectInputStream ins = new ObjectInputStream(bais);
        Object obj = ins.readObject();
        ins.close();
        return obj;
    }

    /**
     * The JSDL is wrapped in the factory's root element so the stored XML unmarshals back to a
     * JAXBElement, which getRSToJob casts.
     */
    public static String JSDLtoXMLString(JobDefinitionType jsdl) throws JAXBException {
        // HPCProfileApplicationType is added to the context so the HPC profile element held in the
        // application's extension list can be marshalled.
        JAXBContext jbc = JAXBContext.newInstance(JobDefinitionType.class, com.zalderen.pmes.types.bes.HPCProfileApplicationType.class);
        Marshaller m = jbc.createMarshaller();
        // Formatted output adds line breaks and indentation to the stored text. Unmarshalling
        // ignores that whitespace.
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

        com.zalderen.pmes.types.bes.ObjectFactory objFact = new com.zalderen.pmes.types.bes.ObjectFactory();

        StringWriter writer = new StringWriter();

        // The ObjectFactory supplies the root element name that the bes package context in
        // getRSToJob needs to recognize.
        m.marshal(objFact.createJobDefinition(jsdl), writer);

        return writer.toString();
    }

    /**
     * Same wrapping for the COMPSs monitor state, read back by getRSToJob through the monitor
     * package's context.
     */
    public static String monitorToXMLString(COMPSsStateType monitor) throws JAXBException {
        // The context is built from COMPSsStateType alone. It is created anew on each call, like
        // the other JAXB contexts in this class.
        JAXBContext jbc = JAXBContext.newInstance(COMPSsStateType.class);
        Marshaller m = jbc.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

        integratedtoolkit.types.monitor.jaxb.ObjectFactory objFact =
                new integratedtoolkit.types.monitor.jaxb.ObjectFactory();

        StringWriter writer = new StringWriter();

        // Wrapping with the monitor factory's root element lets getRSToJob cast the unmarshalled
        // result to JAXBElement.
        m.marshal(objFact.createCOMPSsState(monitor), writer);

        return writer.toString();
    }
}
