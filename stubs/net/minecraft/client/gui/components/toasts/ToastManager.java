package net.minecraft.client.gui.components.toasts;

/** Stand-in for Minecraft's toast queue; toasts print as they are added. */
public class ToastManager {}
