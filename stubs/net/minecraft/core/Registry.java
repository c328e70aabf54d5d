/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

/** Values by id, in registration order. */
public class Registry<T> {

    private final Map<Identifier, T> entries = new LinkedHashMap<>();

    public synchronized T register(Identifier id, T value) {
        entries.put(id, value);
        return value;
    }

    public synchronized Identifier getKey(T value) {
        return entries.entrySet().stream().filter(e -> e.getValue() == value).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public synchronized Optional<Holder<T>> get(Identifier id) {
        return Optional.ofNullable(entries.get(id)).map(Holder::new);
    }

    public synchronized Stream<T> stream() {
        return entries.values().stream().toList().stream();
    }
}
