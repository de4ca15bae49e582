// Stand-in for Fabric Loader (not the real library): the client entrypoint of a mod.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
