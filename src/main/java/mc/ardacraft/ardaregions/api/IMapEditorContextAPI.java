package mc.ardacraft.ardaregions.api;

/**
 * Read-only context describing the active map editor selection.
 */
public interface IMapEditorContextAPI {

    /**
     * Identifier for the map currently shown in the editor.
     */
    String getViewDatabaseKey();

    /**
     * World / dimension key for the map currently shown in the editor.
     */
    String getViewWorld();
}
