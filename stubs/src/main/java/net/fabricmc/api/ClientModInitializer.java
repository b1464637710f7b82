// Stand-in for Fabric Loader's client entrypoint (a host, not rebuilt).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
