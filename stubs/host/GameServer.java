/*
 * Stand-in for the game server (no registry serves it): the server side of carmona:shop_c2s /
 * carmona:shop_s2c for the one connected player, with a barrel of stock behind each shop frame.
 */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GameServer {

    public static final Identifier C2S = Identifier.fromNamespaceAndPath("carmona", "shop_c2s");
    public static final Identifier S2C = Identifier.fromNamespaceAndPath("carmona", "shop_s2c");
    private static final Logger LOGGER = LoggerFactory.getLogger("GameServer");
    private static final Pattern NUMBER = Pattern.compile("\\d+(?:[.,]\\d+)?");

    public final Bank bank;
    public final Level level;
    /** The connected player's inventory: item id (such as "minecraft:diamond") to count. */
    public final Map<String, Integer> inventory = new TreeMap<>();
    /** False makes the server drop bank_rpc requests, as a server whose bank is down. */
    public volatile boolean bankAnswering = true;
    /** How many refresh_atms requests arrived. */
    public int atmRefreshes;
    /** Each shop frame's barrel: frame entity id to the count of its item in stock. */
    public final Map<Integer, Integer> barrels = new ConcurrentHashMap<>();
    /** Items held out of a barrel until /shop/buy answers: reservation id to its frame, material and count. */
    private final Map<String, Reservation> reservations = new ConcurrentHashMap<>();
    private String playerName;
    private UUID playerUuid;
    private boolean playerOp;
    private BiConsumer<Identifier, byte[]> toClient;

    public GameServer(Bank bank, Level level) {
        this.bank = bank;
        this.level = level;
        for (var entity : level.entities()) {
            if (entity instanceof ItemFrame) barrels.put(entity.getId(), 150);
        }
    }

    private record Reservation(int frameId, String material, int amount) {}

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
            case "check" -> check(request);
            case "reserve" -> reserve(request);
            case "remove" -> {
                int taken = take(frameId(request), request.get("amount").getAsInt());
                if (taken > 0) inventory.merge(request.get("material").getAsString(), taken, Integer::sum);
                yield null;
            }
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
        if ("/shop/buy".equals(request.get("path").getAsString())) {
            // The sale completes the reservation into the inventory; a refusal returns it to the barrel.
            JsonObject body = objectOrEmpty(request.get("body"));
            Reservation held = body.has("reservation_id") ? reservations.remove(body.get("reservation_id").getAsString()) : null;
            if (held != null && answer.status() / 100 == 2) inventory.merge(held.material(), held.amount(), Integer::sum);
            else if (held != null) barrels.merge(held.frameId(), held.amount(), Integer::sum);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("action", "bank_rpc_result");
        reply.add("id", request.get("id"));
        reply.addProperty("status", answer.status());
        reply.addProperty("body", answer.body());
        return reply;
    }

    /** The frame's shop from its item's name: the last three numbers in it are price, amount and code. */
    private JsonObject check(JsonObject request) {
        JsonObject reply = new JsonObject();
        reply.addProperty("action", "check_result");
        int frameId = frameId(request);
        reply.addProperty("available", barrels.getOrDefault(frameId, 0));
        if (level.getEntity(frameId) instanceof ItemFrame frame) {
            List<String> numbers = NUMBER.matcher(frame.getItem().getHoverName().getString()).results()
                    .map(MatchResult::group).toList();
            if (numbers.size() >= 3) {
                List<String> last = numbers.subList(numbers.size() - 3, numbers.size());
                reply.addProperty("price_per_n", Double.parseDouble(last.get(0).replace(',', '.')));
                reply.addProperty("amount_per_price", Integer.parseInt(last.get(1)));
                reply.addProperty("shop_code", last.get(2));
            }
        }
        return reply;
    }

    /** Holds up to the requested count out of the frame's barrel until /shop/buy answers. */
    private JsonObject reserve(JsonObject request) {
        int given = take(frameId(request), request.get("amount").getAsInt());
        JsonObject reply = new JsonObject();
        reply.addProperty("action", "reserve_result");
        reply.addProperty("ok", given > 0);
        reply.addProperty("given", given);
        if (given > 0) {
            String id = UUID.randomUUID().toString();
            reservations.put(id, new Reservation(frameId(request), request.get("material").getAsString(), given));
            reply.addProperty("reservation_id", id);
        }
        return reply;
    }

    /** Takes up to the count out of the frame's barrel; how many it took. */
    private synchronized int take(int frameId, int count) {
        int taken = Math.max(0, Math.min(count, barrels.getOrDefault(frameId, 0)));
        barrels.merge(frameId, -taken, Integer::sum);
        return taken;
    }

    private static int frameId(JsonObject request) {
        return Integer.parseInt(request.get("frame_id").getAsString());
    }

    private static JsonObject objectOrEmpty(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }
}
