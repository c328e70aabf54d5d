/*
 * Stand-in for the game server (no registry serves it): the server side of carmona:shop_c2s /
 * carmona:shop_s2c for the one connected player.
 */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GameServer {

    public static final Identifier C2S = Identifier.fromNamespaceAndPath("carmona", "shop_c2s");
    public static final Identifier S2C = Identifier.fromNamespaceAndPath("carmona", "shop_s2c");
    private static final Logger LOGGER = LoggerFactory.getLogger("GameServer");

    public final Bank bank;
    public final Level level;
    /** The connected player's inventory: item id (such as "minecraft:diamond") to count. */
    public final Map<String, Integer> inventory = new TreeMap<>();
    /** False makes the server drop bank_rpc requests, as a server whose bank is down. */
    public volatile boolean bankAnswering = true;
    /** How many refresh_atms requests arrived. */
    public int atmRefreshes;
    private String playerName;
    private UUID playerUuid;
    private boolean playerOp;
    private BiConsumer<Identifier, byte[]> toClient;

    public GameServer(Bank bank, Level level) {
        this.bank = bank;
        this.level = level;
    }

    /** Connects the one player; replies go to toClient by channel id. */
    public void connect(String name, UUID uuid, boolean op, BiConsumer<Identifier, byte[]> toClient) {
        this.playerName = name;
        this.playerUuid = uuid;
        this.playerOp = op;
        this.toClient = toClient;
    }

    /** A payload from the player: answers at once, on the caller's thread. */
    public void receive(Identifier channel, byte[] bytes) {
        if (!C2S.equals(channel)) return;
        JsonObject request = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        String action = request.has("action") ? request.get("action").getAsString() : "";
        JsonObject reply = switch (action) {
            case "ping" -> ping();
            case "bank_rpc" -> bankAnswering ? bankRpc(request) : null;
            case "give_diamonds" -> giveDiamonds(request);
            case "refresh_atms" -> {
                atmRefreshes++;
                yield null;
            }
            default -> null;
        };
        if (reply == null) return;
        if ("ping".equals(action)) LOGGER.info("{} sent {}, answered {}", playerName, request, reply);
        toClient.accept(S2C, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject ping() {
        JsonObject reply = new JsonObject();
        reply.addProperty("action", "ping_result");
        reply.addProperty("ok", true);
        reply.addProperty("player_uuid", playerUuid.toString().replace("-", "").toLowerCase(Locale.ROOT));
        reply.addProperty("nonce", UUID.randomUUID().toString().replace("-", ""));
        reply.addProperty("is_op", playerOp);
        return reply;
    }

    /** Redeems a withdraw nonce once, as diamonds in the inventory. */
    private JsonObject giveDiamonds(JsonObject request) {
        String nonce = request.has("nonce") ? request.get("nonce").getAsString() : "";
        int amount = bank.redeemDiamondNonce(playerName, nonce);
        if (amount > 0) inventory.merge("minecraft:diamond", amount, Integer::sum);
        return null;
    }

    private JsonObject bankRpc(JsonObject request) {
        Bank.Reply answer;
        try {
            answer = bank.handle(playerName, request.get("method").getAsString(), request.get("path").getAsString(),
                    objectOrEmpty(request.get("query")), objectOrEmpty(request.get("body")));
        } catch (RuntimeException e) {
            LOGGER.error("Bank failed on {}", request, e);
            answer = new Bank.Reply(500, "{\"detail\":\"system error\"}");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("action", "bank_rpc_result");
        reply.add("id", request.get("id"));
        reply.addProperty("status", answer.status());
        reply.addProperty("body", answer.body());
        return reply;
    }

    private static JsonObject objectOrEmpty(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }
}
