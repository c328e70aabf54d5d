/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.HitResult;

/** The client: its user, player, level, open screen and the tasks queued for its thread. */
public class Minecraft {

    private static volatile Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public HitResult hitResult;
    public Screen screen;
    public final Font font = new Font();
    /** The GUI size screens are opened with. */
    public int guiWidth = 854;
    public int guiHeight = 480;
    private final User user;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;

    public Minecraft(User user) {
        this.user = user;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static void setInstance(Minecraft minecraft) {
        instance = minecraft;
    }

    /** Queues the task for the client thread (any thread may call it). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, on the client thread; true when there were any. */
    public boolean runAllTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) {
            task.run();
        }
        return ran;
    }

    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, Math.max(760, guiWidth), Math.max(420, guiHeight));
    }

    public User getUser() {
        return user;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
