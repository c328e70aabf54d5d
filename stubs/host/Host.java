/*
 * The start and test harness (our own, standing in for the launcher, Fabric Loader and the game's
 * loop): a client with its player in a small level, connected to the game server stand-in.
 */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

public final class Host {

    public static final String ADMIN = "Alex";
    public static final String SECOND_PLAYER = "Steve";
    /** The block the shop frame hangs on (on its north face). */
    public static final BlockPos SHOP_BLOCK = new BlockPos(0, 64, 0);

    private static boolean glfwReady;
    /** The host whose client is running; a new one first lets it finish its bank calls. */
    private static Host current;

    public final Minecraft minecraft;
    public final Bank bank;
    public final GameServer server;
    public final ClientLevel level;
    public final LocalPlayer player;
    public final ItemFrame shopFrame;
    private GuiGraphicsExtractor frame = new GuiGraphicsExtractor();
    private double mouseX = -1;
    private double mouseY = -1;

    public Host() {
        this(ADMIN, Path.of("run"));
    }

    public Host(String playerName, Path gameDir) {
        if (current != null) current.settle();
        current = this;
        startGlfw();
        // BankSkinLoader fetches friend faces from the avatar server stand-in.
        System.setProperty("CARMONA_SKIN_URL", AvatarServer.start());
        try {
            Files.createDirectories(gameDir.resolve("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FabricLoader.getInstance().setGameDir(gameDir);
        ClientTickEvents.END_CLIENT_TICK.clear();
        UseEntityCallback.EVENT.clear();
        UseBlockCallback.EVENT.clear();
        ClientPlayNetworking.clear();
        PayloadTypeRegistry.serverboundPlay().clear();
        PayloadTypeRegistry.clientboundPlay().clear();

        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        minecraft = new Minecraft(new User(playerName, uuid, "0", Optional.empty()));
        Minecraft.setInstance(minecraft);
        JsonObject entrypoints = readModJson().getAsJsonObject("entrypoints");
        for (ModInitializer main : entrypoints(entrypoints, "main", ModInitializer.class)) main.onInitialize();
        for (ClientModInitializer client : entrypoints(entrypoints, "client", ClientModInitializer.class)) client.onInitializeClient();

        level = new ClientLevel();
        player = new LocalPlayer(level, playerName, new Vec3(0.5, 64.0, -3.5));
        level.addFreshEntity(player);
        ItemStack shopItem = new ItemStack(Items.DIAMOND);
        shopItem.setHoverName(Component.literal("Алмазы|5|64|1234"));
        shopFrame = new ItemFrame(level, new Vec3(0.5, 64.5, -0.03125), Direction.NORTH, shopItem);
        level.addFreshEntity(shopFrame);
        minecraft.level = level;
        minecraft.player = player;

        bank = new Bank(ADMIN, SECOND_PLAYER);
        server = new GameServer(bank, level);
        server.connect(playerName, uuid, ADMIN.equalsIgnoreCase(playerName), ClientPlayNetworking::receive);
        minecraft.setConnection(new ClientPacketListener(server::receive));
    }

    /** Starts a client, presses V and prints what the opened bank screen draws. */
    public static void main(String[] args) {
        // The mod's debug lines show the ping_result it received and verified ("Ping OK").
        System.setProperty("org.slf4j.simpleLogger.log.carmona", "debug");
        System.setProperty("org.slf4j.simpleLogger.log.GameServer", "info");
        Host host = new Host();
        host.pressKey(GLFW.GLFW_KEY_V);
        if (!host.runUntil(() -> host.screen() != null, 5000)) {
            System.out.println("The bank screen did not open.");
            System.exit(1);
        }
        host.tick();
        System.out.println("Bank screen opened; it shows:");
        host.frameTexts().forEach(System.out::println);
        System.exit(0);
    }

    private static synchronized void startGlfw() {
        if (glfwReady) return;
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW did not start");
        glfwReady = true;
    }

    private static JsonObject readModJson() {
        try (InputStream in = Host.class.getResourceAsStream("/fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> List<T> entrypoints(JsonObject entrypoints, String name, Class<T> type) {
        if (entrypoints == null || !entrypoints.has(name)) return List.of();
        return entrypoints.getAsJsonArray(name).asList().stream().map(entry -> {
            String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
            try {
                return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + className, e);
            }
        }).toList();
    }

    /** One client tick: queued tasks, end-tick listeners, the screen's tick, then a frame. */
    public void tick() {
        minecraft.runAllTasks();
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(minecraft);
        if (minecraft.screen != null) minecraft.screen.tick();
        frame = new GuiGraphicsExtractor();
        if (minecraft.screen != null) minecraft.screen.extractRenderState(frame, (int) mouseX, (int) mouseY, 0.0F);
    }

    /**
     * Ticks until the client has queued no task for 300 ms (at most 20 s), so bank calls still
     * under way get their answers from this host's server rather than waiting out their timeout.
     */
    private void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < deadline) {
            if (minecraft.runAllTasks()) quietSince = System.currentTimeMillis();
            tick();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Ticks (with short sleeps) until the condition holds; false after the timeout. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            tick();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** A key press: to the open screen, else to the key mappings bound to that key. */
    public void pressKey(int glfwKey) {
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(new KeyEvent(glfwKey));
            return;
        }
        for (KeyMapping mapping : KeyMappingHelper.keyMappings()) {
            if (mapping.getKey() == glfwKey) mapping.click();
        }
    }

    /** Types the text into the open screen, one character at a time. */
    public void typeText(String text) {
        text.codePoints().forEach(c -> {
            if (minecraft.screen != null) minecraft.screen.charTyped(new CharacterEvent(c));
        });
    }

    /** A mouse click (press and release) at a screen position; button 0 left, 1 right. */
    public void click(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        Screen screen = minecraft.screen;
        if (screen == null) return;
        screen.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(button)), false);
        screen.mouseReleased(new MouseButtonEvent(x, y, new MouseButtonInfo(button)));
    }

    /** Clicks the middle of a text of the last frame: one equal to the text, else the first containing it. */
    public void clickText(String text, int button) {
        DrawnText target = frame.texts().stream().filter(t -> t.text().equals(text)).findFirst()
                .or(() -> frame.texts().stream().filter(t -> t.text().contains(text)).findFirst())
                .orElseThrow(() -> new IllegalStateException("\"" + text + "\" is not on the screen: " + frameTexts()));
        click(target.x() + target.width() / 2.0, target.y() + 4, button);
    }

    /** The texts of the last frame, in drawing order. */
    public List<String> frameTexts() {
        return frame.texts().stream().map(DrawnText::text).toList();
    }

    /** The texts of the last frame with their positions. */
    public List<DrawnText> frame() {
        return List.copyOf(frame.texts());
    }

    public Screen screen() {
        return minecraft.screen;
    }

    /** A right click on the entity with the main hand, through the use-entity listeners. */
    public InteractionResult useEntity(Entity entity) {
        for (UseEntityCallback listener : UseEntityCallback.EVENT.listeners()) {
            InteractionResult result = listener.interact(player, level, InteractionHand.MAIN_HAND, entity, null);
            if (result != InteractionResult.PASS) return result;
        }
        return InteractionResult.PASS;
    }

    /** A right click on the block with the main hand, through the use-block listeners. */
    public InteractionResult useBlock(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(pos);
        minecraft.hitResult = hit;
        for (UseBlockCallback listener : UseBlockCallback.EVENT.listeners()) {
            InteractionResult result = listener.interact(player, level, InteractionHand.MAIN_HAND, hit);
            if (result != InteractionResult.PASS) return result;
        }
        return InteractionResult.PASS;
    }
}
