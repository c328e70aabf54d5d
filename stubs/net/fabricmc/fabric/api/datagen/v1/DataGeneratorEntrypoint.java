/* Plain stand-in for Fabric (no registry serves it): only what Carmona and the host use. */
package net.fabricmc.fabric.api.datagen.v1;

public interface DataGeneratorEntrypoint {

    void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator);
}
