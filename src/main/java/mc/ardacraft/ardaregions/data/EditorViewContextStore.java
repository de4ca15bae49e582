/*
 * Keeps the editor's selected database key and world in one row of editor_view_context, reached
 * through DatabaseManager's metadata connection. load returns that row, or two empty strings when
 * it is absent, and save writes it with an H2 MERGE keyed on singleton_key and then commits.
 */
package mc.ardacraft.ardaregions.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Persisted editor view state (database selector + world) kept in a single row.
 */
public final class EditorViewContextStore {

    /**
     * Must equal the 'default' literal in load's query, or save writes a row that load never
     * finds.
     */
    private static final String KEY = "default";

    private EditorViewContextStore() {}

    public record EditorViewContext(String viewDatabaseKey, String viewWorld) {
        public static EditorViewContext defaults() {
            return new EditorViewContext("", "");
        }
    }

    public static EditorViewContext load() throws SQLException {
        Connection conn = DatabaseManager.getInstance().getMetadataConnection();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "SELECT view_database_key, view_world FROM editor_view_context WHERE singleton_key = 'default'")) {
            if (rs.next()) {
                return new EditorViewContext(rs.getString("view_database_key"), rs.getString("view_world"));
            }
        }
        return EditorViewContext.defaults();
    }

    public static void save(EditorViewContext ctx) throws SQLException {
        Connection conn = DatabaseManager.getInstance().getMetadataConnection();
        try (PreparedStatement ps =
                     conn.prepareStatement(
                             """
                                     MERGE INTO editor_view_context (singleton_key, view_database_key, view_world) KEY (singleton_key)
                                     VALUES (?, ?, ?)
                                     """)) {
            ps.setString(1, KEY);
            // Nulls are stored as empty strings, the same values defaults returns.
            ps.setString(2, ctx.viewDatabaseKey() != null ? ctx.viewDatabaseKey() : "");
            ps.setString(3, ctx.viewWorld() != null ? ctx.viewWorld() : "");
            ps.executeUpdate();
            // Committed on the metadata connection itself, so callers need no commit of their own.
            conn.commit();
        }
    }
}
