package net.minecraft.network.chat;

/** Stand-in for Minecraft's shared button texts. */
public final class CommonComponents {
    /**
     * Literal here; Minecraft translates gui.done.
     */
    public static final Component GUI_DONE = Component.literal("Done");

    private CommonComponents() {}
}
