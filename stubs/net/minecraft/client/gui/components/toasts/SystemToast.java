package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's system toast: prints when added. */
public final class SystemToast {
    public enum SystemToastId { PERIODIC_NOTIFICATION }

    private SystemToast() {}

    /**
     * The manager and id are ignored here; Minecraft queues the toast on the manager.
     */
    public static void add(ToastManager manager, SystemToastId id, Component title, Component body) {
        System.out.println("Toast: " + title.getString() + " - " + body.getString());
    }
}
