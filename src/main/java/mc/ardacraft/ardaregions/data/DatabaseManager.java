/*
 * Opens and tracks H2 database connections stored in a db folder inside the world data directory,
 * handing out a metadata connection, a switchable region connection and a discovery connection
 * that may share either of the first two or be its own file. One shared instance is kept per world
 * directory, and getInstance(server) closes and replaces it when the directory changes. Every
 * connection runs with auto-commit off and gets the full schema on open, so callers must use
 * commit() or rollback(), which act on each open connection. Connection fields are changed only
 * under connectionLock, and region or discovery connections are opened only after the metadata
 * connection, which first copies legacy files if no current database exists.
 */
package mc.ardacraft.ardaregions.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * H2 DBs under the world data {@code db/} directory: the metadata database {@value #METADATA_DATABASE_BASE}, the active
 * region database and an optional separate discovery database. Every database file gets the full schema.
 */
public class DatabaseManager {
    
    /**
     * Primary schema database base name (region + discovery tables). Filesystem files: {@code ardaregions.mv.db}, etc.
     */
    public static final String METADATA_DATABASE_BASE = "ardaregions";
    
    /**
     * Lazily created singleton; a call with a server whose world directory differs (another world,
     * or a null-server instance made before the start) replaces it.
     */
    private static DatabaseManager instance;
    
    /** Guards all connection/statement access. {@link #commit()} / {@link #rollback()} included. */
    private final Object connectionLock = new Object();
    
    /**
     * Fixed at construction; getInstance(server) compares it with the requested world's db folder
     * to decide whether this instance can be reused.
     */
    private final File dbDir;
    /**
     * Connection to ardaregions; regionConnection may hold this same object, so the close paths
     * check identity before closing anything.
     */
    private Connection metadataConnection;
    /**
     * Either the metadata connection itself, when the region base is ardaregions, or a connection
     * to a separate file; null until first use, after close(), or while its file is being deleted.
     */
    private Connection regionConnection;
    /**
     * Always holds a sanitized name; getConnection reopens from it whenever regionConnection is
     * null or closed.
     */
    private String regionBaseName = METADATA_DATABASE_BASE;
    /** Selected discovery/editor DB base; {@link #METADATA_DATABASE_BASE} uses {@link #metadataConnection}. */
    private String discoveryBaseName = METADATA_DATABASE_BASE;
    /** Opened when the discovery base differs from both the metadata and the region base. */
    private Connection standaloneDiscoveryConnection;
    /**
     * Base the standalone connection was opened for; it is empty whenever none is held, and since
     * sanitizing never yields an empty name it then matches no base.
     */
    private String standaloneDiscoveryBaseName = "";
    
    static {
        // Loads the H2 driver at class initialization so DriverManager can resolve jdbc:h2 URLs; a
        // missing driver makes class initialization fail instead of the first query.
        try {
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("[ArdaRegions] H2 JDBC driver not found. Ensure com.h2database:h2 is on the classpath.", e);
        }
    }
    
    /**
     * Only creates the world data directory and its db subfolder; no connection is opened here, so
     * an instance from getInstance(server) opens its metadata connection lazily.
     */
    private DatabaseManager(MinecraftServer server) {
        File worldDataDir = ModDirectories.getWorldDataDir(server);
        if (!worldDataDir.exists()) {
            // The mkdirs result is ignored; if creation fails, the error shows up later when H2
            // cannot create its file.
            worldDataDir.mkdirs();
        }
        // Create db subdirectory in world data directory
        this.dbDir = new File(worldDataDir, "db");
        if (!dbDir.exists()) {
            dbDir.mkdirs();
        }
    }
    
    /**
     * Used when no server is known: builds an instance with a null server and opens the metadata
     * connection at once, logging a failure instead of throwing so the instance is still returned.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            // No server available: resolve directories without one
            ModDirectories.getLegacyConfigDirectory();
            instance = new DatabaseManager(null);
            if (!instance.dbDir.exists()) {
                instance.dbDir.mkdirs();
            }
            try {
                instance.ensureMetadataConnection();
            } catch (SQLException e) {
                System.err.println("[ArdaRegions] Failed to open metadata database: " + e.getMessage());
            }
        }
        return instance;
    }
    
    /**
     * Reuses the instance only while its dbDir equals the server's world data dir plus db;
     * otherwise the old instance is closed first, so connections handed out earlier from it are
     * closed too.
     */
    public static DatabaseManager getInstance(MinecraftServer server) {
        if (server != null) {
            // File.equals compares abstract paths, so two different spellings of the same folder
            // count as different and cause a replacement.
            if (instance == null || !instance.dbDir.equals(new File(ModDirectories.getWorldDataDir(server), "db"))) {
                if (instance != null) {
                    instance.close();
                }
                instance = new DatabaseManager(server);
            }
            return instance;
        }
        // Fallback to default behaviour if no server provided
        return getInstance();
    }

    public File getDbDir() {
        return dbDir;
    }

    /** Sets base name for discovery DB (H2 file under {@link #getDbDir()}). Blank or invalid → {@link #METADATA_DATABASE_BASE}. */
    public void setDiscoveryDatabaseBase(String raw) throws SQLException {
        synchronized (connectionLock) {
            String safe = sanitizeRegionBaseName(raw);
            // Selecting the current base again is a no-op and keeps any open standalone
            // connection.
            if (safe.equals(discoveryBaseName)) {
                return;
            }
            // The old standalone connection is closed here and getDiscoveryConnection opens the
            // new one lazily; for example raw " my-db " becomes "my-db", while "a b" falls back to
            // ardaregions.
            closeStandaloneDiscoveryLocked();
            discoveryBaseName = safe;
        }
    }

    public String getDiscoveryDatabaseBaseName() {
        synchronized (connectionLock) {
            return discoveryBaseName;
        }
    }
    
    private File metadataDbFile() {
        return new File(dbDir, METADATA_DATABASE_BASE + ".mv.db");
    }
    
    /**
     * Copies legacy files only when the current ardaregions.mv.db is missing or empty; an existing
     * non-empty file is never replaced.
     */
    private void migrateArdaregionsIfNeeded() {
        File dbFile = metadataDbFile();
        if (dbFile.exists() && dbFile.length() > 0) {
            return;
        }
        File oldConfigDir = ModDirectories.getLegacyConfigDirectory();
        // Prefer the legacy `db/` folder; otherwise fall back to the legacy `ardaregions/` folder.
        File oldDbDir = new File(oldConfigDir, "db");
        File oldDbFile = new File(oldDbDir, METADATA_DATABASE_BASE + ".mv.db");
        if (!oldDbFile.exists()) {
            oldDbDir = new File(oldConfigDir, METADATA_DATABASE_BASE);
            oldDbFile = new File(oldDbDir, METADATA_DATABASE_BASE + ".mv.db");
        }
        // The path check stops a folder from being copied onto itself when legacy and current
        // locations coincide; copy failures are logged and opening continues with a new empty
        // database.
        if (oldDbFile.exists() && !oldDbFile.getAbsolutePath().equals(dbFile.getAbsolutePath())) {
            try {
                migrateDatabaseFiles(oldDbDir, dbDir);
            } catch (IOException e) {
                System.err.println("[ArdaRegions] Failed to migrate database files: " + e.getMessage());
            }
        }
    }
    
    /**
     * Copies each file whose name starts with "ardaregions.", such as the .mv.db and .trace.db
     * pair, and skips names already present, so nothing in the target is overwritten despite
     * REPLACE_EXISTING.
     */
    private void migrateDatabaseFiles(File oldDir, File newDir) throws IOException {
        if (!oldDir.exists() || !oldDir.isDirectory()) {
            return;
        }
        File[] files = oldDir.listFiles();
        // listFiles returns null on an I/O error; this is treated as nothing to copy.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(METADATA_DATABASE_BASE + ".")) {
                File newFile = new File(newDir, file.getName());
                if (!newFile.exists()) {
                    Files.copy(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
    
    /**
     * Backslashes become forward slashes so Windows paths form a valid H2 URL;
     * DB_CLOSE_ON_EXIT=FALSE stops H2 from closing the database in its own JVM shutdown hook.
     */
    private static String jdbcUrlForBase(File dir, String baseName) {
        String path = new File(dir, baseName).getAbsolutePath().replace('\\', '/');
        return "jdbc:h2:file:" + path + ";DB_CLOSE_ON_EXIT=FALSE";
    }

    /**
     * Walks the chained SQLExceptions and matches SQLState 28000 (invalid authorization) or H2's
     * wrong-credentials message; any other failure, such as a locked file, does not count.
     */
    private static boolean isWrongUserOrPassword(SQLException e) {
        for (SQLException x = e; x != null; x = x.getNextException()) {
            if ("28000".equals(x.getSQLState())) {
                return true;
            }
            String msg = x.getMessage();
            if (msg != null && msg.contains("Wrong user name or password")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a connection without embedding credentials in the JDBC URL.
     * Tries URL-only, {@code sa}/{@code ''}, then {@code SA}/{@code ''}; only authentication failures move on to the next attempt.
     */
    public static Connection openH2Connection(File dir, String baseName) throws SQLException {
        String url = jdbcUrlForBase(dir, baseName);
        SQLException lastAuth = null;
        try {
            return DriverManager.getConnection(url);
        } catch (SQLException e) {
            if (!isWrongUserOrPassword(e)) {
                throw e;
            }
            lastAuth = e;
        }
        try {
            // Retries with user sa and an empty password, then with uppercase SA; a failure that
            // is not about credentials is thrown at once at any step.
            return DriverManager.getConnection(url, "sa", "");
        } catch (SQLException e) {
            if (!isWrongUserOrPassword(e)) {
                throw e;
            }
            lastAuth = e;
        }
        try {
            return DriverManager.getConnection(url, "SA", "");
        } catch (SQLException e) {
            if (!isWrongUserOrPassword(e)) {
                throw e;
            }
            lastAuth = e;
        }
        // Reached only when all three attempts failed on credentials; the last such failure
        // becomes the cause.
        throw new SQLException(
                "[ArdaRegions] Cannot open H2 database '" + baseName + "' (authentication failed after URL-only, sa, and SA). "
                        + "If this file was created with a non-default password, reset it in H2 Console or rename/remove the .mv.db pair to recreate.",
                lastAuth);
    }

    /**
     * The migration check runs on every call, even when the connection is already open, and
     * returns early once a non-empty ardaregions.mv.db exists; the schema is committed before this
     * returns.
     */
    public void ensureMetadataConnection() throws SQLException {
        synchronized (connectionLock) {
            migrateArdaregionsIfNeeded();
            if (metadataConnection != null && !metadataConnection.isClosed()) {
                return;
            }
            metadataConnection = openH2Connection(dbDir, METADATA_DATABASE_BASE);
            metadataConnection.setAutoCommit(false);
            ensureFullSchema(metadataConnection);
            metadataConnection.commit();
        }
    }
    
    /**
     * Active region metadata/polygon database (open via {@link #openRegionDatabase(String)}). Default is {@link #METADATA_DATABASE_BASE}.
     */
    public Connection getConnection() throws SQLException {
        // Reopens lazily from regionBaseName, so after close() the next call rebuilds both the
        // metadata and the region connection.
        synchronized (connectionLock) {
            if (regionConnection == null || regionConnection.isClosed()) {
                openRegionDatabaseLocked(regionBaseName);
            }
            return regionConnection;
        }
    }

    /**
     * Discovery connection. Uses the metadata connection when the discovery base is {@link #METADATA_DATABASE_BASE},
     * the region connection when the bases match, otherwise a dedicated file.
     */
    public Connection getDiscoveryConnection() throws SQLException {
        synchronized (connectionLock) {
            String d = discoveryBaseName;
            ensureMetadataConnection();
            // Default case: discovery shares the metadata connection and therefore its
            // transaction.
            if (METADATA_DATABASE_BASE.equals(d)) {
                return metadataConnection;
            }
            // The region connection is reused only while open; if it is closed, a standalone
            // connection to the same base is opened below instead.
            if (d.equals(regionBaseName) && regionConnection != null && !regionConnection.isClosed()) {
                return regionConnection;
            }
            if (standaloneDiscoveryConnection != null && !standaloneDiscoveryConnection.isClosed()
                    && d.equals(standaloneDiscoveryBaseName)) {
                return standaloneDiscoveryConnection;
            }
            // Drops a standalone connection held for another base, then records d so later calls
            // with the same base reuse the new one.
            closeStandaloneDiscoveryLocked();
            standaloneDiscoveryConnection = openH2Connection(dbDir, d);
            standaloneDiscoveryConnection.setAutoCommit(false);
            standaloneDiscoveryBaseName = d;
            ensureFullSchema(standaloneDiscoveryConnection);
            standaloneDiscoveryConnection.commit();
            return standaloneDiscoveryConnection;
        }
    }

    /** Connection to the {@value #METADATA_DATABASE_BASE} database, opened if needed. */
    public Connection getMetadataConnection() throws SQLException {
        synchronized (connectionLock) {
            ensureMetadataConnection();
            return metadataConnection;
        }
    }
    
    /** Opens or switches the active H2 database (file {@code &lt;base&gt;.mv.db} under {@link #getDbDir()}). */
    public void openRegionDatabase(String dbBaseName) throws SQLException {
        synchronized (connectionLock) {
            openRegionDatabaseLocked(sanitizeRegionBaseName(dbBaseName));
        }
    }
    
    /**
     * Filename-safe letters, digits, underscore, hyphen, at most 128 characters. Invalid or blank → {@link #METADATA_DATABASE_BASE}.
     */
    public static String sanitizeRegionBaseName(String raw) {
        if (raw == null || raw.isBlank()) {
            return METADATA_DATABASE_BASE;
        }
        String s = raw.trim();
        // Example: "region_v2" is kept, while "../x" or a 129-character name falls back to
        // ardaregions instead of throwing, so a bad name quietly selects the metadata database.
        if (s.matches("[a-zA-Z0-9_-]+") && s.length() <= 128) {
            return s;
        }
        return METADATA_DATABASE_BASE;
    }
    
    /** Caller must hold {@link #connectionLock}. */
    private void openRegionDatabaseLocked(String safeBase) throws SQLException {
        // Metadata is opened first, also because the ardaregions base maps onto that same
        // connection object.
        ensureMetadataConnection();
        // Switching to the base that is already active and open does nothing.
        if (safeBase.equals(regionBaseName) && regionConnection != null && !regionConnection.isClosed()) {
            return;
        }
        // The previous region connection is committed and closed only when it is its own file;
        // when it is the metadata connection it stays open. Close errors are logged and the switch
        // goes on.
        if (regionConnection != null && regionConnection != metadataConnection) {
            try {
                if (!regionConnection.isClosed()) {
                    regionConnection.commit();
                    regionConnection.close();
                }
            } catch (SQLException e) {
                System.err.println("[ArdaRegions] Error closing previous region database: " + e.getMessage());
            }
        }
        regionBaseName = safeBase;
        if (METADATA_DATABASE_BASE.equals(safeBase)) {
            regionConnection = metadataConnection;
        } else {
            regionConnection = openH2Connection(dbDir, safeBase);
            regionConnection.setAutoCommit(false);
            ensureFullSchema(regionConnection);
            regionConnection.commit();
        }
    }
    
    /**
     * Sanitized base name of the selected H2 region/metadata database ({@link #openRegionDatabase} / {@link #getConnection()}).
     */
    public String getRegionDatabaseBaseName() {
        return regionBaseName;
    }
    
    /** Caller must hold {@link #connectionLock}. */
    private void closeStandaloneDiscoveryLocked() {
        // Identity checks stop this from closing a connection that also serves as the metadata or
        // region connection; the fields are reset in every case.
        if (standaloneDiscoveryConnection != null && standaloneDiscoveryConnection != metadataConnection
                && standaloneDiscoveryConnection != regionConnection) {
            closeQuietly(standaloneDiscoveryConnection);
        }
        standaloneDiscoveryConnection = null;
        standaloneDiscoveryBaseName = "";
    }
    
    /**
     * Creates an empty H2 database with full schema under {@code dbDir} ({@code baseName.mv.db}). Throws if the file already exists.
     */
    public static void createEmptyRegionDatabaseFile(File dbDir, String baseName) throws SQLException {
        // The existence test uses the sanitized name, so an invalid name checks and would create
        // ardaregions.mv.db instead.
        String safe = sanitizeRegionBaseName(baseName);
        File mv = new File(dbDir, safe + ".mv.db");
        if (mv.exists()) {
            throw new SQLException("Database file already exists: " + safe);
        }
        if (!dbDir.isDirectory() && !dbDir.mkdirs()) {
            throw new SQLException("Cannot create db directory: " + dbDir);
        }
        // Opening the URL makes H2 create the file; the schema is committed and the connection
        // closed in every case, leaving the new database unopened by this instance.
        Connection conn = openH2Connection(dbDir, safe);
        try {
            conn.setAutoCommit(false);
            ensureFullSchema(conn);
            conn.commit();
        } finally {
            try {
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (SQLException ignored) {
            }
        }
    }
    
    /**
     * Closes the given region DB if it is active or open, then deletes H2 files. Cannot delete {@value #METADATA_DATABASE_BASE}.
     */
    public void closeAndDeleteRegionDatabaseFiles(String baseName) throws SQLException, IOException {
        // An invalid name sanitizes to ardaregions and is therefore rejected below rather than
        // deleting some other file.
        String safe = sanitizeRegionBaseName(baseName);
        synchronized (connectionLock) {
            if (METADATA_DATABASE_BASE.equals(safe)) {
                throw new SQLException("Cannot delete the metadata database (" + METADATA_DATABASE_BASE + ")");
            }
            if (safe.equals(standaloneDiscoveryBaseName)) {
                closeStandaloneDiscoveryLocked();
            }
            // Deleting the active region base switches back to the metadata database so
            // getConnection keeps working afterwards.
            if (safe.equals(regionBaseName) && regionConnection != null) {
                if (regionConnection != metadataConnection) {
                    try {
                        if (!regionConnection.isClosed()) {
                            regionConnection.commit();
                            regionConnection.close();
                        }
                    } catch (SQLException e) {
                        System.err.println("[ArdaRegions] Error closing region DB before delete: " + e.getMessage());
                    }
                }
                regionConnection = null;
                regionBaseName = METADATA_DATABASE_BASE;
                openRegionDatabaseLocked(METADATA_DATABASE_BASE);
            }
        }
        // Runs after the lock is released; if one file exists but cannot be deleted, this throws,
        // possibly after earlier suffixes were already removed.
        deleteH2FilesForBase(dbDir, safe);
    }
    
    public static void deleteH2FilesForBase(File dbDir, String baseName) throws IOException {
        String[] suffixes = {".mv.db", ".trace.db", ".lock.db"};
        for (String suf : suffixes) {
            File f = new File(dbDir, baseName + suf);
            if (f.exists() && !f.delete()) {
                throw new IOException("Failed to delete: " + f.getAbsolutePath());
            }
        }
    }
    
    /**
     * Each statement uses IF NOT EXISTS or a NOT EXISTS guard, so running this on every open only
     * adds what an older file lacks.
     */
    private static void ensureFullSchema(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // parent_id references regions itself with ON DELETE SET NULL, while polygons and
            // region_children rows are removed along with their region.
            stmt.execute("CREATE TABLE IF NOT EXISTS regions (\n" +
                "    id VARCHAR(255) PRIMARY KEY,\n" +
                "    name VARCHAR(255) NOT NULL,\n" +
                "    parent_id VARCHAR(255),\n" +
                "    metadata CLOB,\n" +
                "    FOREIGN KEY (parent_id) REFERENCES regions(id) ON DELETE SET NULL\n" +
                ")\n");
            stmt.execute("CREATE TABLE IF NOT EXISTS polygons (\n" +
                "    id BIGINT PRIMARY KEY AUTO_INCREMENT,\n" +
                "    region_id VARCHAR(255) NOT NULL,\n" +
                "    polygon_data CLOB NOT NULL,\n" +
                "    polygon_order INT NOT NULL,\n" +
                "    FOREIGN KEY (region_id) REFERENCES regions(id) ON DELETE CASCADE\n" +
                ")\n");
            stmt.execute("CREATE TABLE IF NOT EXISTS region_children (\n" +
                "    parent_id VARCHAR(255) NOT NULL,\n" +
                "    child_id VARCHAR(255) NOT NULL,\n" +
                "    PRIMARY KEY (parent_id, child_id),\n" +
                "    FOREIGN KEY (parent_id) REFERENCES regions(id) ON DELETE CASCADE,\n" +
                "    FOREIGN KEY (child_id) REFERENCES regions(id) ON DELETE CASCADE\n" +
                ")\n");
            // No foreign key to regions is declared, so a discovery row can name a region_id
            // absent from this file's regions table.
            stmt.execute("CREATE TABLE IF NOT EXISTS player_discoveries (\n" +
                "    player_uuid VARCHAR(36) NOT NULL,\n" +
                "    region_id VARCHAR(255) NOT NULL,\n" +
                "    discovered_at BIGINT,\n" +
                "    PRIMARY KEY (player_uuid, region_id)\n" +
                ")\n");
            stmt.execute("CREATE TABLE IF NOT EXISTS editor_view_context (\n" +
                "    singleton_key VARCHAR(32) PRIMARY KEY,\n" +
                "    view_database_key VARCHAR(512) NOT NULL,\n" +
                "    view_world VARCHAR(255) NOT NULL\n" +
                ")\n");
            // Ensures exactly one 'default' row exists; an existing row keeps its saved view.
            stmt.execute("INSERT INTO editor_view_context (singleton_key, view_database_key, view_world)\n" +
                "SELECT 'default', '', '' WHERE NOT EXISTS (SELECT 1 FROM editor_view_context WHERE singleton_key = 'default')\n");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_polygons_region_id ON polygons(region_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_region_children_parent ON region_children(parent_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_region_children_child ON region_children(child_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_player_discoveries_uuid ON player_discoveries(player_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_player_discoveries_region ON player_discoveries(region_id)");
            // Commits the DDL before the constraint cleanup, which commits on its own.
            conn.commit();
        }
        migratePlayerDiscoveriesDropRegionFkIfPresent(conn);
    }

    /**
     * Removes foreign keys from {@code player_discoveries} if an older schema had them. Looks them up in
     * INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS, falling back to INFORMATION_SCHEMA.CONSTRAINTS.
     */
    private static void migratePlayerDiscoveriesDropRegionFkIfPresent(Connection conn) throws SQLException {
        // Queries with uppercase PLAYER_DISCOVERIES because H2 stores unquoted identifiers in
        // upper case.
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS WHERE TABLE_NAME = ?")) {
            ps.setString(1, "PLAYER_DISCOVERIES");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        } catch (SQLException ignored) {
            // Used only when the first catalog query fails; if this also fails, the list stays
            // empty and nothing is dropped.
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(
                         "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE TABLE_NAME = 'PLAYER_DISCOVERIES' AND CONSTRAINT_TYPE = 'REFERENTIAL'")) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            } catch (SQLException ignored2) {
            }
        }
        try (Statement stmt = conn.createStatement()) {
            for (String cname : names) {
                if (cname == null || cname.isBlank()) {
                    continue;
                }
                try {
                    // Quoted form first, with embedded quotes doubled, so names with unusual
                    // characters match exactly; on failure the bare name is tried and a second
                    // failure is ignored.
                    stmt.execute("ALTER TABLE player_discoveries DROP CONSTRAINT \""
                            + cname.replace("\"", "\"\"") + "\"");
                } catch (SQLException e) {
                    try {
                        stmt.execute("ALTER TABLE player_discoveries DROP CONSTRAINT " + cname);
                    } catch (SQLException ignored) {
                    }
                }
            }
            conn.commit();
        }
    }
    
    /**
     * Closes standalone discovery first, while its identity checks can still see the region and
     * metadata fields, then a separate region connection, then metadata. The instance stays usable
     * because the getters reopen lazily.
     */
    public void close() {
        synchronized (connectionLock) {
            closeStandaloneDiscoveryLocked();
            if (regionConnection != null && regionConnection != metadataConnection) {
                closeQuietly(regionConnection);
            }
            closeQuietly(metadataConnection);
            regionConnection = null;
            metadataConnection = null;
        }
    }
    
    /**
     * Commits before closing, so pending work is kept rather than discarded; errors mentioning
     * "already closed" are not logged.
     */
    private static void closeQuietly(Connection c) {
        if (c == null) {
            return;
        }
        try {
            if (!c.isClosed()) {
                c.commit();
                c.close();
            }
        } catch (SQLException e) {
            if (e.getMessage() == null || !e.getMessage().contains("already closed")) {
                System.err.println("[ArdaRegions] Error closing database: " + e.getMessage());
            }
        }
    }
    
    /**
     * Commits metadata, then a separate region connection, then standalone discovery as
     * independent transactions; if one throws, earlier ones stay committed and later ones are
     * skipped.
     */
    public void commit() throws SQLException {
        synchronized (connectionLock) {
            if (metadataConnection != null && !metadataConnection.isClosed()) {
                metadataConnection.commit();
            }
            if (regionConnection != null && !regionConnection.isClosed() && regionConnection != metadataConnection) {
                regionConnection.commit();
            }
            if (standaloneDiscoveryConnection != null && !standaloneDiscoveryConnection.isClosed()) {
                standaloneDiscoveryConnection.commit();
            }
        }
    }
    
    /**
     * Unlike commit, each rollback failure is logged and the remaining rollbacks still run.
     */
    public void rollback() {
        synchronized (connectionLock) {
            if (metadataConnection != null) {
                try {
                    if (!metadataConnection.isClosed()) {
                        metadataConnection.rollback();
                    }
                } catch (SQLException e) {
                    System.err.println("[ArdaRegions] Error rolling back metadata: " + e.getMessage());
                }
            }
            if (regionConnection != null && regionConnection != metadataConnection) {
                try {
                    if (!regionConnection.isClosed()) {
                        regionConnection.rollback();
                    }
                } catch (SQLException e) {
                    System.err.println("[ArdaRegions] Error rolling back transaction: " + e.getMessage());
                }
            }
            if (standaloneDiscoveryConnection != null) {
                try {
                    if (!standaloneDiscoveryConnection.isClosed()) {
                        standaloneDiscoveryConnection.rollback();
                    }
                } catch (SQLException e) {
                    System.err.println("[ArdaRegions] Error rolling back discovery transaction: " + e.getMessage());
                }
            }
        }
    }
}
