// Stand-in for Fabric Loader (not the real library): the main entrypoint of a mod.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
