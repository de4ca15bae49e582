package mc.ardacraft.ardaregions.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Data source for loading and saving player discovery data to the database.
 * Discoveries are stored in the player_discoveries table, keyed by player UUID.
 * Tracks which regions each player has discovered.
 * 
 * Uses DatabaseManager with transaction support.
 */
public class PlayerDiscoveryDataSource {

    /**
     * Get the DatabaseManager instance, initializing it if necessary.
     */
    private DatabaseManager getDbManager() {
        // Looked up on each use, so the instance of a later server start is followed.
        return DatabaseManager.getInstance();
    }

    /**
     * Load all discoveries for a player.
     * 
     * @param playerId The player's UUID
     * @return Set of discovered region IDs
     */
    public Set<String> loadDiscoveries(UUID playerId) {
        // Returned even on SQL failure, so callers get an empty set rather than an exception and
        // cannot tell errors from no discoveries.
        Set<String> discoveries = new HashSet<>();
        
        try {
            Connection conn = getDbManager().getDiscoveryConnection();
            
            // Only SQLException is caught; a null connection or null playerId propagates as an
            // unchecked exception.
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT region_id FROM player_discoveries WHERE player_uuid = ?")) {
                stmt.setString(1, playerId.toString());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        discoveries.add(rs.getString("region_id"));
                    }
                }
            }
            
            // Commit read transaction
            getDbManager().commit();
        } catch (SQLException e) {
            // rollback is outside any try here, so an exception from it escapes to the caller.
            getDbManager().rollback();
        }

        return discoveries;
    }

    /**
     * Save discoveries for a player, replacing any existing ones.
     * 
     * @param playerId The player's UUID
     * @param regionIds Set of region IDs to save
     */
    public void saveDiscoveries(UUID playerId, Set<String> regionIds) {
        try {
            // Guarded more defensively than the other methods because it may run while the
            // database is shutting down.
            Connection conn = getDbManager().getDiscoveryConnection();
            
            // Check if connection is still valid
            if (conn == null || conn.isClosed()) {
                // Connection is closed - reported by the catch below
                throw new SQLException("Discovery database connection is closed");
            }
            
            // Delete discoveries not in the set and insert new ones within transaction
            try (PreparedStatement deleteStmt = conn.prepareStatement(
                    "DELETE FROM player_discoveries WHERE player_uuid = ? AND NOT ARRAY_CONTAINS(?, region_id)")) {
                // Delete and inserts share one commit, so a failure part-way rolls back to the
                // previous set instead of leaving a partial one.
                deleteStmt.setString(1, playerId.toString());
                deleteStmt.setObject(2, regionIds.toArray(new String[0]));
                deleteStmt.executeUpdate();
            }
            
            // Insert new discoveries
            if (!regionIds.isEmpty()) {
                // One timestamp for the rows new in this batch; rows already stored keep their
                // discovered_at.
                long timestamp = System.currentTimeMillis();
                try (PreparedStatement insertStmt = conn.prepareStatement(
                        "INSERT INTO player_discoveries (player_uuid, region_id, discovered_at) SELECT ?1, ?2, ?3 "
                                + "WHERE NOT EXISTS (SELECT 1 FROM player_discoveries WHERE player_uuid = ?1 AND region_id = ?2)")) {
                    for (String regionId : regionIds) {
                        insertStmt.setString(1, playerId.toString());
                        insertStmt.setString(2, regionId);
                        insertStmt.setLong(3, timestamp);
                        insertStmt.executeUpdate();
                    }
                }
            }
            
            // Commit transaction
            getDbManager().commit();
        } catch (SQLException e) {
            System.err.println("[ArdaRegions] Failed to save discoveries of player " + playerId + ": " + e.getMessage());
            // A "connection closed" error needs no rollback
            if (e.getMessage() != null && e.getMessage().contains("already closed")) {
                return;
            }
            // For other errors, roll back
            try {
                getDbManager().rollback();
            } catch (Exception rollbackEx) {
                // Ignore rollback errors
            }
        } catch (Exception e) {
            // Any other exception (e.g., if DatabaseManager is not initialized) is reported too
            System.err.println("[ArdaRegions] Failed to save discoveries of player " + playerId + ": " + e);
        }
    }

    /**
     * Add a discovery for a player.
     * Only adds if the region hasn't been discovered yet.
     * 
     * @param playerId The player's UUID
     * @param regionId The region ID that was discovered
     * @return true if the discovery was added (new discovery), false if already discovered or on error
     */
    public boolean addDiscovery(UUID playerId, String regionId) {
        try {
            // Check then insert is not atomic; two concurrent calls for the same pair can both
            // pass the check and insert twice unless the table forbids duplicates.
            Connection conn = getDbManager().getDiscoveryConnection();
            
            // Check if already discovered
            try (PreparedStatement checkStmt = conn.prepareStatement(
                    "SELECT 1 FROM player_discoveries WHERE player_uuid = ? AND region_id = ?")) {
                checkStmt.setString(1, playerId.toString());
                checkStmt.setString(2, regionId);
                
                try (ResultSet rs = checkStmt.executeQuery()) {
                    if (rs.next()) {
                        // Already discovered
                        return false;
                    }
                }
            }
            
            // Add new discovery
            try (PreparedStatement insertStmt = conn.prepareStatement(
                    "INSERT INTO player_discoveries (player_uuid, region_id, discovered_at) VALUES (?, ?, ?)")) {
                insertStmt.setString(1, playerId.toString());
                insertStmt.setString(2, regionId);
                insertStmt.setLong(3, System.currentTimeMillis());
                insertStmt.executeUpdate();
            }
            
            // Commit transaction
            getDbManager().commit();
            // True means a row was inserted and committed; false covers both already-discovered
            // and SQL failure.
            return true;
        } catch (SQLException e) {
            // Roll back on error
            getDbManager().rollback();
            return false;
        }
    }

    /**
     * Check if a player has discovered a region.
     * 
     * @param playerId The player's UUID
     * @param regionId The region ID to check
     * @return true if discovered, false otherwise
     */
    public boolean hasDiscovered(UUID playerId, String regionId) {
        try {
            // Read-only and does not commit, unlike loadDiscoveries.
            Connection conn = getDbManager().getDiscoveryConnection();
            
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT 1 FROM player_discoveries WHERE player_uuid = ? AND region_id = ?")) {
                stmt.setString(1, playerId.toString());
                stmt.setString(2, regionId);
                
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            // A database error is reported as not discovered.
            return false;
        }
    }

    /**
     * Reset all discoveries for a player.
     * 
     * @param playerId The player's UUID
     */
    public void resetDiscoveries(UUID playerId) {
        try {
            Connection conn = getDbManager().getDiscoveryConnection();
            
            // Delete all discoveries for this player
            try (PreparedStatement stmt = conn.prepareStatement(
                    "DELETE FROM player_discoveries WHERE player_uuid = ?")) {
                stmt.setString(1, playerId.toString());
                stmt.executeUpdate();
            }
            
            // Commit transaction
            getDbManager().commit();
        } catch (SQLException e) {
            // Roll back on error
            getDbManager().rollback();
        }
    }
}
