/*
 * Client side of a bank and shop feature that talks to the server over one pair of custom
 * payloads, whose body is raw UTF-8 JSON carrying an "action" field. Pressing the bank key sends a
 * ping, and a verified ping_result opens a BankScreen. Right-clicking an item frame, or a block
 * with a frame on it, whose item name ShopItem.parse accepts opens a shop purchase screen, stores
 * it in pendingScreen and sends a check. The S2C receiver routes check_result and reserve_result
 * to that stored screen and bank_rpc_result to BankApiClient. Public static send methods let other
 * classes issue remove, give, reserve, refresh and bank requests.
 */
package com.jalvenix;

import static com.jalvenix.Carmona.LOGGER;
import static com.jalvenix.Carmona.MOD_ID;

import com.jalvenix.bank.BankApiClient;
import com.jalvenix.bank.BankScreen;
import com.jalvenix.bank.McIdentity;
import com.jalvenix.bank.ShopItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.charset.StandardCharsets;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

public class CarmonaClient implements ClientModInitializer {

    private static final KeyMapping.Category BANK_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "bank"));

    /**
     * Registered at class load, with V as the default key, under the mod's own key category.
     */
    private static final KeyMapping OPEN_BANK_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.carmona.open_bank",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,
            BANK_CATEGORY
    ));

    private static final Identifier SHOP_C2S_ID =
            Identifier.fromNamespaceAndPath(MOD_ID, "shop_c2s");
    private static final Identifier SHOP_S2C_ID =
            Identifier.fromNamespaceAndPath(MOD_ID, "shop_s2c");

    /**
     * Both directions share the ShopPayload class and differ only in this type, so each codec is
     * built for its own type.
     */
    private static final CustomPacketPayload.Type<ShopPayload> C2S_TYPE =
            new CustomPacketPayload.Type<>(SHOP_C2S_ID);
    private static final CustomPacketPayload.Type<ShopPayload> S2C_TYPE =
            new CustomPacketPayload.Type<>(SHOP_S2C_ID);

    /**
     * Shop screen that later check_result and reserve_result messages update. It is assigned only
     * in tryOpenShopForFrame and read by the network receiver; volatile makes that read see the
     * latest assignment.
     */
    private static volatile BankScreen pendingScreen = null;

    /**
     * Treats the whole packet body as opaque bytes. Encoding writes rawBytes unchanged, and
     * decoding takes every remaining readable byte, so one payload holds exactly one JSON document
     * with no length prefix.
     */
    private static StreamCodec<RegistryFriendlyByteBuf, ShopPayload> rawCodec(
            CustomPacketPayload.Type<ShopPayload> type) {
        return StreamCodec.of(
                (buf, p) -> buf.writeBytes(p.rawBytes),
                buf -> {
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.readBytes(bytes);
                    return new ShopPayload(type, bytes);
                }
        );
    }

    @Override
    public void onInitializeClient() {
        // A registration failure is only logged, so setup still goes on to register the receiver
        // and input handlers below.
        try {
            PayloadTypeRegistry.serverboundPlay().register(C2S_TYPE, rawCodec(C2S_TYPE));
            PayloadTypeRegistry.clientboundPlay().register(S2C_TYPE, rawCodec(S2C_TYPE));
            LOGGER.info("[Carmona] Payloads registered");
        } catch (Throwable t) {
            LOGGER.error("[Carmona] Failed to register payloads: " + t.getMessage());
        }

        try {
            // Decodes each S2C body as UTF-8 JSON and branches on "action". A message without
            // "action" makes get return null, so the call throws and the outer catch logs it.
            // Unknown actions are ignored.
            ClientPlayNetworking.registerGlobalReceiver(S2C_TYPE, (payload, context) -> {
                String json = new String(payload.rawBytes, StandardCharsets.UTF_8);
                LOGGER.debug("[Carmona] S2C: " + json);
                try {
                    JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                    String action = obj.get("action").getAsString();

                    var client = context.client();

                    if ("ping_result".equals(action)) {
                        // A missing "ok" field counts as false.
                        boolean ok = obj.has("ok") && obj.get("ok").getAsBoolean();

                        // The ping is accepted only when ok is true, the reported player_uuid is
                        // non-empty and equals this client's own account UUID, and a non-empty
                        // nonce is present. Any other combination leaves verified false.
                        boolean verified = false;
                        if (ok) {
                            String playerUuid = obj.has("player_uuid") ? obj.get("player_uuid").getAsString() : "";
                            String nonce = obj.has("nonce") ? obj.get("nonce").getAsString() : "";
                            String ownUuid = McIdentity.accountUuid(client);
                            if (!ownUuid.isEmpty() && !playerUuid.isEmpty()
                                    && ownUuid.equals(playerUuid) && !nonce.isEmpty()) {
                                verified = true;
                            }
                        }
                        if (verified) {
                            LOGGER.debug("[Carmona] Ping OK");
                            boolean isOp = obj.has("is_op") && obj.get("is_op").getAsBoolean();
                            BankScreen.setRemoteIsOp(isOp);
                            // Runs on the client thread through execute, so the screen is created
                            // and shown there rather than inside the packet handler.
                            client.execute(() ->
                                client.setScreenAndShow(new BankScreen()));
                        } else {
                            LOGGER.warn("[Carmona] Ping rejected: UUID/nonce mismatch");
                        }

                    } else if ("check_result".equals(action)) {
                        LOGGER.debug("[Carmona] check_result: " + json);
                        // Shop status update — also update the open BankScreen
                        BankScreen screen = pendingScreen;
                        if (screen != null) {
                            client.execute(() -> screen.updateShopAvailable(obj));
                        }

                    } else if ("reserve_result".equals(action)) {
                        LOGGER.debug("[Carmona] reserve_result: " + json);
                        BankScreen screen = pendingScreen;
                        if (screen != null) {
                            boolean ok = obj.has("ok") && obj.get("ok").getAsBoolean();
                            // given is forced to 0 when ok is false or the field is absent; for
                            // example {"ok":false,"given":5} yields 0.
                            int given = ok && obj.has("given") ? obj.get("given").getAsInt() : 0;
                            // A missing or JSON-null reservation_id becomes the empty string.
                            String reservationId = obj.has("reservation_id") && !obj.get("reservation_id").isJsonNull()
                                    ? obj.get("reservation_id").getAsString() : "";
                            client.execute(() -> screen.resumePurchaseAfterReserve(given, reservationId));
                        }
                    } else if ("bank_rpc_result".equals(action)) {
                        // Bank API response — hand it to BankApiClient
                        String rpcId = obj.has("id") && !obj.get("id").isJsonNull()
                                ? obj.get("id").getAsString() : "";
                        // Missing fields fall back to an empty id, status 0 and an empty body
                        // before being handed on.
                        int rpcStatus = obj.has("status") ? obj.get("status").getAsInt() : 0;
                        String rpcBody = obj.has("body") && !obj.get("body").isJsonNull()
                                ? obj.get("body").getAsString() : "";
                        BankApiClient.completeRpc(rpcId, rpcStatus, rpcBody);
                    }
                } catch (Exception e) {
                    LOGGER.error("[Carmona] S2C error: " + e.getMessage());
                }
            });

            // Bank key sends a ping; the BankScreen opens on ping_result
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                // consumeClick is polled until it returns false, so every press queued since the
                // last tick is handled. A press made while no player exists is still consumed, but
                // it sends nothing.
                while (OPEN_BANK_KEY.consumeClick()) {
                    if (client.player == null) continue;
                    LOGGER.info("[Carmona] V key → ping...");
                    JsonObject ping = new JsonObject();
                    ping.addProperty("action", "ping");
                    sendRaw(ping);
                }
            });

            // Shop detection — Entity hit
            UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
                if (player == null || !level.isClientSide()) return InteractionResult.PASS;
                // Any frame that is not an ItemFrame or GlowItemFrame passes through to normal
                // handling.
                if (!(entity instanceof ItemFrame) && !(entity instanceof GlowItemFrame)) return InteractionResult.PASS;
                if (isCtrlDown()) return InteractionResult.PASS; // Ctrl+right-click bypasses the shop
                // CONSUME stops the normal frame interaction, such as rotating the item, when a
                // shop screen was opened.
                return tryOpenShopForFrame((ItemFrame) entity)
                        ? InteractionResult.CONSUME
                        : InteractionResult.PASS;
            });

            // Shop detection — Block hit (frame hanging on the clicked block)
            UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
                if (player == null || !level.isClientSide()) return InteractionResult.PASS;
                // Only the main-hand use is checked, so one click does not open the shop twice.
                if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
                if (isCtrlDown()) return InteractionResult.PASS; // Ctrl+right-click bypasses the shop
                // Finds the frame hanging on the clicked block, so clicking the wall behind a shop
                // frame also opens it.
                ItemFrame frame = findShopFrame(level, hitResult.getBlockPos());
                if (frame == null) return InteractionResult.PASS;
                // Any non-PASS result stops further handling of the block use. FAIL is returned
                // once the shop has opened.
                return tryOpenShopForFrame(frame)
                        ? InteractionResult.FAIL
                        : InteractionResult.PASS;
            });

        } catch (Throwable t) {
            LOGGER.error("[Carmona] Failed to init client: " + t.getMessage());
        }
    }

    // ── Sending ──────────────────────────────────────────────────

    public static void sendShopRemove(String material, int amount, int frameId, String nonce) {
        try {
            JsonObject req = new JsonObject();
            req.addProperty("action", "remove");
            req.addProperty("material", material);
            req.addProperty("amount", amount);
            // frame_id is sent as a string holding the client-side entity id.
            req.addProperty("frame_id", String.valueOf(frameId));
            // The nonce is added only when it is non-null and non-blank; otherwise the key is left
            // out entirely.
            if (nonce != null && !nonce.isBlank()) req.addProperty("nonce", nonce);
            byte[] bytes = req.toString().getBytes(StandardCharsets.UTF_8);
            ClientPlayNetworking.send(new ShopPayload(C2S_TYPE, bytes));
            LOGGER.info("[Carmona] Sent remove: " + material + " x" + amount + " frameId=" + frameId);
        } catch (Exception e) {
            LOGGER.error("[Carmona] Send remove failed: " + e.getMessage());
        }
    }

    public static void sendGiveDiamonds(int amount, String nonce) {
        try {
            JsonObject req = new JsonObject();
            req.addProperty("action", "give_diamonds");
            req.addProperty("amount", amount);
            if (nonce != null && !nonce.isBlank()) req.addProperty("nonce", nonce);
            byte[] bytes = req.toString().getBytes(StandardCharsets.UTF_8);
            ClientPlayNetworking.send(new ShopPayload(C2S_TYPE, bytes));
            LOGGER.info("[Carmona] Sent give_diamonds: " + amount);
        } catch (Exception e) {
            LOGGER.error("[Carmona] Send give_diamonds failed: " + e.getMessage());
        }
    }

    /**
     * Asks the server to reserve stock for a frame. The reply comes back as reserve_result and
     * resumes the purchase on pendingScreen.
     */
    public static void sendShopReserve(String material, int amount, int frameId) {
        try {
            JsonObject req = new JsonObject();
            req.addProperty("action", "reserve");
            req.addProperty("material", material);
            req.addProperty("amount", amount);
            req.addProperty("frame_id", String.valueOf(frameId));
            byte[] bytes = req.toString().getBytes(StandardCharsets.UTF_8);
            ClientPlayNetworking.send(new ShopPayload(C2S_TYPE, bytes));
            LOGGER.info("[Carmona] Sent reserve: " + material + " x" + amount + " frameId=" + frameId);
        } catch (Exception e) {
            LOGGER.error("[Carmona] Send reserve failed: " + e.getMessage());
        }
    }

    public static void sendRefreshAtms() {
        try {
            JsonObject req = new JsonObject();
            req.addProperty("action", "refresh_atms");
            byte[] bytes = req.toString().getBytes(StandardCharsets.UTF_8);
            ClientPlayNetworking.send(new ShopPayload(C2S_TYPE, bytes));
        } catch (Exception e) {
            LOGGER.error("[Carmona] Send refresh_atms failed: " + e.getMessage());
        }
    }

    /**
     * Send a bank API request via C2S.
     * Response comes back as bank_rpc_result on S2C.
     */
    public static void sendBankRpc(JsonObject json) {
        try {
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            ClientPlayNetworking.send(new ShopPayload(C2S_TYPE, bytes));
        } catch (Exception e) {
            LOGGER.error("[Carmona] Send bank_rpc failed: " + e.getMessage());
        }
    }

    /**
     * Reads the raw GLFW key state of the current context. When there is no context (handle 0) it
     * reports false.
     */
    private static boolean isCtrlDown() {
        long h = GLFW.glfwGetCurrentContext();
        return h != 0
                && (GLFW.glfwGetKey(h, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(h, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS);
    }

    // ── Shop detection ───────────────────────────────────────────

    private static ItemFrame findShopFrame(Level level, BlockPos blockPos) {
        if (blockPos == null) return null;
        Vec3 blockCenter = Vec3.atCenterOf(blockPos);
        // Searches a box that extends one block past the clicked block on every side, which covers
        // frames hanging on any of its faces.
        AABB box = new AABB(blockPos).inflate(1.0);
        ItemFrame best = null;
        double bestDist = Double.MAX_VALUE;
        for (ItemFrame f : level.getEntitiesOfClass(ItemFrame.class, box)) {
            // Frames without an item are skipped, since they cannot name a shop item.
            if (f.getItem().isEmpty()) continue;
            Direction d = f.getDirection();
            // Steps 0.7 from the frame's position against its facing direction to land inside the
            // block it hangs on. For example, a frame facing south at z = 11.03 gives z = 10.33,
            // which is inside the block at z = 10.
            Vec3 behind = f.position().subtract(
                    d.getStepX() * 0.7, d.getStepY() * 0.7, d.getStepZ() * 0.7);
            if (!BlockPos.containing(behind).equals(blockPos)) continue;
            double dist = f.position().distanceToSqr(blockCenter);
            // When several frames sit on the block, the one whose position is closest (by squared
            // distance) to the block centre wins.
            if (dist < bestDist) { bestDist = dist; best = f; }
        }
        return best;
    }

    /**
     * Returns true only when the frame holds an item whose hover name parses as a ShopItem. In
     * that case it opens the purchase screen and sends a check request; otherwise it returns false
     * with no side effects.
     */
    private static boolean tryOpenShopForFrame(ItemFrame frame) {
        if (frame == null || frame.getItem().isEmpty()) return false;
        String itemName = frame.getItem().getHoverName().getString();
        ShopItem shopItem = ShopItem.parse(itemName);
        LOGGER.info("[Carmona] item=" + itemName + " parsed=" + (shopItem != null));
        if (shopItem == null) return false;
        // The material is the item's registry id as a string, for example "minecraft:diamond".
        String material = BuiltInRegistries.ITEM
                .getKey(frame.getItem().getItem()).toString();
        var screen = new BankScreen();
        screen.openShopPurchase(shopItem, 0, material, "");
        // Stores the entity id so later requests from the screen can refer to this frame.
        screen.shopFrameId = frame.getId();
        // Stored before the check is sent, so the check_result reply finds this screen.
        pendingScreen = screen;
        // Showing the screen is queued on the client thread rather than done inside the use
        // callback.
        Minecraft.getInstance().execute(() ->
                Minecraft.getInstance().setScreenAndShow(screen));
        JsonObject req = new JsonObject();
        req.addProperty("action", "check");
        req.addProperty("frame_id", String.valueOf(frame.getId()));
        sendRaw(req);
        return true;
    }

    // ── Helpers ──────────────────────────────────────────────────

    private static void sendRaw(JsonObject json) {
        try {
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            ClientPlayNetworking.send(new ShopPayload(C2S_TYPE, bytes));
        } catch (Exception e) {
            LOGGER.error("[Carmona] Send error: " + e.getMessage());
        }
    }

    public static KeyMapping getOpenBankKey() {
        return OPEN_BANK_KEY;
    }

    public static Component getOpenBankKeyLabel() {
        // Gives the display label of the key currently bound, which reflects any rebinding the
        // user has made.
        return OPEN_BANK_KEY.getTranslatedKeyMessage();
    }

    // ── Packet ───────────────────────────────────────────────────

    public static class ShopPayload implements CustomPacketPayload {
        public final byte[] rawBytes;
        private final CustomPacketPayload.Type<?> payloadType;

        public ShopPayload(CustomPacketPayload.Type<?> type, byte[] rawBytes) {
            this.payloadType = type;
            this.rawBytes = rawBytes;
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return payloadType;
        }
    }
}
