/* Plain stand-in for Fabric (no registry serves it): only what Carmona and the host use. */
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.KeyMapping;

/** Keeps the mod's key mappings (for the whole JVM), which the host presses. */
public final class KeyMappingHelper {

    private static final List<KeyMapping> KEY_MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        KEY_MAPPINGS.add(keyMapping);
        return keyMapping;
    }

    public static List<KeyMapping> keyMappings() {
        return List.copyOf(KEY_MAPPINGS);
    }
}
