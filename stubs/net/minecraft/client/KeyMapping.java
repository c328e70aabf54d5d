/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Locale;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/** A key binding; each click() is one press that consumeClick() takes. */
public class KeyMapping {

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public Category getCategory() {
        return category;
    }

    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The key's name as the keyboard layout gives it, upper-cased. */
    public Component getTranslatedKeyMessage() {
        String name = GLFW.glfwGetKeyName(key, 0);
        return Component.literal(name == null ? "" : name.toUpperCase(Locale.ROOT));
    }
}
