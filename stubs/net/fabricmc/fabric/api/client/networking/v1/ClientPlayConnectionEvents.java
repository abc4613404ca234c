package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Stand-in for Fabric API's connection events: JOIN fires when the player joins a world or server. */
public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>();

    private ClientPlayConnectionEvents() {}

    /** The packet listener and sender have no stand-in; the game's stand-in passes null for both. */
    public interface Join {
        void onPlayReady(Object handler, Object sender, Minecraft client);
    }
}
