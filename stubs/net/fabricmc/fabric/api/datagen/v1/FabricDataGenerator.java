/* Plain stand-in for Fabric (no registry serves it): only what Carmona and the host use. */
package net.fabricmc.fabric.api.datagen.v1;

/** The data generator handed to data generation entrypoints (the host runs none). */
public class FabricDataGenerator {
}
