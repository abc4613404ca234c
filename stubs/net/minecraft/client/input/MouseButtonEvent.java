package net.minecraft.client.input;

/** Stand-in for Minecraft's mouse click: where, and which button. */
public record MouseButtonEvent(double x, double y, int button) {}
