// Stand-in for Fabric Loader (not the real library): what a fabric.mod.json says of its mod.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();
}
