/*
 * Opens an H2 file database through JDBC and writes a readable text report of the regions,
 * polygons, region_children and player_discoveries tables, followed by summary row counts. All
 * work happens in main in one pass: it resolves the paths, opens the connection and output writer
 * together, then queries each table in turn with its own statement. Any exception stops the dump
 * at that point and is reported on standard error.
 */
package mc.ardacraft.ardaregions.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

/**
 * Utility tool to dump the contents of the ardaregions database to a text file.
 * This tool can be run standalone to inspect the database contents.
 */
public class DatabaseDump {
    
    /**
     * The first argument replaces the database path and the second replaces the output file; with
     * no arguments, both default to paths under a client save folder relative to the working
     * directory.
     */
    public static void main(String[] args) {
        // Default paths
        String dbPath = "run-client1/saves/New World/arda-regions/db/ardaregions";
        String outputFile = "run-client1/saves/New World/arda-regions/database_dump.txt";
        
        // Allow command line overrides
        if (args.length > 0) {
            dbPath = args[0];
        }
        if (args.length > 1) {
            outputFile = args[1];
        }
        
        // The path names the database base file and is made absolute, so it resolves against the
        // working directory; DB_CLOSE_ON_EXIT=FALSE stops H2 from closing the database from its
        // own shutdown hook.
        String dbUrl = "jdbc:h2:file:" + new File(dbPath).getAbsolutePath() + ";DB_CLOSE_ON_EXIT=FALSE";
        
        System.out.println("Dumping database from: " + dbUrl);
        System.out.println("Output file: " + outputFile);
        
        // The connection and writer share one try-with-resources, so both are closed when the dump
        // ends or fails; FileWriter without an append flag truncates any existing output file.
        try (Connection conn = DriverManager.getConnection(dbUrl);
             PrintWriter writer = new PrintWriter(new FileWriter(outputFile))) {
            
            writer.println("=== ARDAREGIONS DATABASE DUMP ===");
            writer.println("Generated: " + new Date());
            writer.println("Database: " + dbUrl);
            writer.println();
            
            // Dump regions table
            writer.println("=== REGIONS TABLE ===");
            // Each table gets its own statement and result set, which are closed before the next
            // table is read.
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT * FROM regions ORDER BY id")) {
                
                // Column headers are fixed text, not read from result set metadata, so they must
                // be edited by hand if the schema changes.
                writer.println("Columns: id, name, parent_id, metadata");
                writer.println();
                
                // count numbers rows from 1 and ends as the row total; an empty table prints only
                // the headers and "Total regions: 0".
                int count = 0;
                while (rs.next()) {
                    count++;
                    writer.println("Region #" + count + ":");
                    // Columns are read with getString so any column type prints; a SQL NULL prints
                    // as "null".
                    writer.println("  ID: " + rs.getString("id"));
                    writer.println("  Name: " + rs.getString("name"));
                    writer.println("  Parent ID: " + rs.getString("parent_id"));
                    writer.println("  Metadata: " + rs.getString("metadata"));
                    writer.println();
                }
                writer.println("Total regions: " + count);
                writer.println();
            }
            
            // Dump polygons table
            writer.println("=== POLYGONS TABLE ===");
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT * FROM polygons ORDER BY region_id, polygon_order")) {
                
                writer.println("Columns: id, region_id, polygon_data, polygon_order");
                writer.println();
                
                int count = 0;
                while (rs.next()) {
                    count++;
                    writer.println("Polygon #" + count + ":");
                    // getLong and getInt return 0 for SQL NULL, so a null id or order prints as 0
                    // rather than "null".
                    writer.println("  ID: " + rs.getLong("id"));
                    writer.println("  Region ID: " + rs.getString("region_id"));
                    writer.println("  Polygon Order: " + rs.getInt("polygon_order"));
                    String polygonData = rs.getString("polygon_data");
                    // A 350-character value prints its first 200 characters followed by "...
                    // (truncated, full length: 350)"; a null value or one of 200 characters or
                    // fewer prints in full, with null shown as "null".
                    if (polygonData != null && polygonData.length() > 200) {
                        writer.println("  Polygon Data: " + polygonData.substring(0, 200) + "... (truncated, full length: " + polygonData.length() + ")");
                    } else {
                        writer.println("  Polygon Data: " + polygonData);
                    }
                    writer.println();
                }
                writer.println("Total polygons: " + count);
                writer.println();
            }
            
            // Dump region_children table
            writer.println("=== REGION_CHILDREN TABLE ===");
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT * FROM region_children ORDER BY parent_id, child_id")) {
                
                writer.println("Columns: parent_id, child_id");
                writer.println();
                
                int count = 0;
                while (rs.next()) {
                    count++;
                    // Relationships print one per line with no blank line between them, so a
                    // single blank line is written before the total.
                    writer.println("Relationship #" + count + ": " + rs.getString("parent_id") + " -> " + rs.getString("child_id"));
                }
                writer.println();
                writer.println("Total relationships: " + count);
                writer.println();
            }
            
            // Dump player_discoveries table
            writer.println("=== PLAYER_DISCOVERIES TABLE ===");
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT * FROM player_discoveries ORDER BY player_uuid, region_id")) {
                
                writer.println("Columns: player_uuid, region_id, discovered_at");
                writer.println();
                
                int count = 0;
                while (rs.next()) {
                    count++;
                    writer.println("Discovery #" + count + ":");
                    writer.println("  Player UUID: " + rs.getString("player_uuid"));
                    writer.println("  Region ID: " + rs.getString("region_id"));
                    // discovered_at is printed as the raw long value, with no date formatting.
                    writer.println("  Discovered At: " + rs.getLong("discovered_at"));
                    writer.println();
                }
                writer.println("Total discoveries: " + count);
                writer.println();
            }
            
            // Summary statistics
            writer.println("=== SUMMARY STATISTICS ===");
            // All summary queries reuse one statement; under JDBC, running a new query closes the
            // statement's previous result set, so only the last one depends on closing the
            // statement.
            try (Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM regions");
                if (rs.next()) writer.println("Total regions: " + rs.getInt(1));
                
                rs = stmt.executeQuery("SELECT COUNT(*) FROM polygons");
                if (rs.next()) writer.println("Total polygons: " + rs.getInt(1));
                
                rs = stmt.executeQuery("SELECT COUNT(*) FROM region_children");
                if (rs.next()) writer.println("Total relationships: " + rs.getInt(1));
                
                rs = stmt.executeQuery("SELECT COUNT(*) FROM player_discoveries");
                if (rs.next()) writer.println("Total discoveries: " + rs.getInt(1));
                
                // Counts distinct players rather than rows; a player with three discoveries counts
                // once.
                rs = stmt.executeQuery("SELECT COUNT(DISTINCT player_uuid) FROM player_discoveries");
                if (rs.next()) writer.println("Players with discoveries: " + rs.getInt(1));
            }
            
            writer.println();
            writer.println("=== END OF DUMP ===");
            
            System.out.println("Database dump completed successfully!");
            // Reports the absolute location, because the output path may be relative to the
            // working directory.
            System.out.println("Output written to: " + new File(outputFile).getAbsolutePath());
            
        } catch (Exception e) {
            // A failure in any query, such as a missing table, skips every later section and the
            // success messages; lines already written stay in the file when the writer closes.
            System.err.println("Error dumping database: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
