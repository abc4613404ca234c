package net.minecraft.client.gui.narration;

/** Stand-in for Minecraft's narrator output, which the console leaves out. */
public interface NarrationElementOutput {}
