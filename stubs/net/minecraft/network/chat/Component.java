/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;

/**
 * Text: a literal, or a translation key resolved through assets/carmona/lang/&lt;language&gt;.json
 * (falling back to en_us, then to the key) when the text is read.
 */
public final class Component {

    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    private final String literal;
    private final String key;
    private final Object[] args;

    private Component(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, null);
    }

    public static Component empty() {
        return literal("");
    }

    public static Component translatable(String key) {
        return new Component(null, key, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    public String getString() {
        if (key == null) return literal;
        Minecraft minecraft = Minecraft.getInstance();
        String code = minecraft == null || minecraft.options == null ? "en_us" : minecraft.options.languageCode;
        String pattern = language(code).get(key);
        if (pattern == null) pattern = language("en_us").getOrDefault(key, key);
        Matcher m = ARGUMENT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement = m.group();
            if ("%".equals(m.group(2))) {
                replacement = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // A placeholder whose index lies outside the arguments stays in the text as
                // written, while the game treats it as a format error.
                if (index >= 0 && index < args.length) {
                    replacement = args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]);
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static Map<String, String> language(String code) {
        return LANGUAGES.computeIfAbsent(code == null ? "en_us" : code.toLowerCase(Locale.ROOT), c -> {
            Map<String, String> entries = new HashMap<>();
            // Only the carmona namespace is read; the game merges lang files from every
            // namespace's assets.
            try (InputStream in = Component.class.getResourceAsStream("/assets/carmona/lang/" + c + ".json")) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (Exception ignored) {
                // A missing or unreadable file leaves the language empty, so the fallback applies.
            }
            return entries;
        });
    }

    /**
     * Gives the resolved text, unlike the game's components, whose toString is a debug form of
     * their contents.
     */
    @Override
    public String toString() {
        return getString();
    }
}
