package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Stand-in for Minecraft's draw call collector: keeps the texts drawn, which toString() lays out
 * top to bottom, one line per y, left to right.
 */
public class GuiGraphicsExtractor {
    private record Drawn(int x, int y, String text) {}

    private final List<Drawn> drawn = new ArrayList<>();

    /**
     * Font and colour are ignored; Minecraft draws with both.
     */
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawn.add(new Drawn(x, y, text.text()));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        drawn.add(new Drawn(x, y, text.getString()));
    }

    @Override
    public String toString() {
        return drawn.stream()
                .sorted(Comparator.comparingInt(Drawn::y).thenComparingInt(Drawn::x))
                .collect(Collectors.groupingBy(Drawn::y, java.util.TreeMap::new,
                        Collectors.mapping(Drawn::text, Collectors.joining("  "))))
                .values().stream().collect(Collectors.joining("\n"));
    }
}
