package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's title screen: only its Quit Game button. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), b -> minecraft.stop())
                .pos(width / 2 - 100, 132).size(200, 20).build());
    }
}
