package net.minecraft;

/** Stand-in for Minecraft's text colours; the console shows none. */
public enum ChatFormatting { WHITE, GREEN }
