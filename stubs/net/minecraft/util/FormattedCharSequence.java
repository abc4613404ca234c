package net.minecraft.util;

/** Stand-in for Minecraft's styled text ready to draw: the plain text. */
public record FormattedCharSequence(String text) {}
