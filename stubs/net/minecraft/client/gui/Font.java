package net.minecraft.client.gui;

/** Stand-in for Minecraft's font: only its line height, as text goes to the console. */
public class Font {
    public final int lineHeight = 9;
}
