/* Plain stand-in for Fabric (no registry serves it): only what Carmona and the host use. */
package net.fabricmc.api;

public interface ModInitializer {

    void onInitialize();
}
