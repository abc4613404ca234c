package com.terraformersmc.modmenu.gui;

import com.terraformersmc.modmenu.ModMenu;
import com.terraformersmc.modmenu.api.ModMenuApi;
import com.terraformersmc.modmenu.api.UpdateInfo;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for ModMenu's Mods screen: a row per loaded mod; for the selected one its update, if
 * its checker reported one, and Configure opening its config screen.
 */
public class ModsScreen extends Screen {
    private final Screen previous;
    private ModList list;
    private ModListEntry selected;
    private Button configure;

    public ModsScreen(Screen previous) {
        super(Component.literal("Mods"));
        this.previous = previous;
    }

    @Override
    protected void init() {
        list = addWidget(new ModList());
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            ModListEntry entry = new ModListEntry(mod.getMetadata());
            list.add(entry);
            // Laid out anew (on returning from a config screen), the screen keeps its selection.
            if (selected != null && selected.mod.getId().equals(entry.mod.getId())) entry.select();
        }
        configure = addRenderableWidget(Button.builder(Component.literal("Configure"), b -> {
            ModMenuApi api = ModMenu.APIS.get(selected.mod.getId());
            minecraft.setScreen(api.getModConfigScreenFactory().create(this));
        }).pos(width / 2 - 105, height - 28).size(100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .pos(width / 2 + 5, height - 28).size(100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        configure.active = selected != null && ModMenu.APIS.containsKey(selected.mod.getId());
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        list.extractRenderState(graphics, mouseX, mouseY, delta);
        UpdateInfo update = selected == null ? null : ModMenu.UPDATES.get(selected.mod.getId());
        if (update != null) {
            graphics.centeredText(font, update.getUpdateMessage(), width / 2, height - 64, 0xFFFFFFFF);
            graphics.centeredText(font, Component.literal("Download: " + update.getDownloadLink()),
                    width / 2, height - 54, 0xFFFFFFFF);
            graphics.centeredText(font, Component.literal("Channel: " + update.getUpdateChannel()),
                    width / 2, height - 44, 0xFFFFFFFF);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(previous);
    }

    final class ModList extends AbstractSelectionList<ModListEntry> {
        ModList() {
            super(ModsScreen.this.minecraft, ModsScreen.this.width, ModsScreen.this.height - 64, 32, 12);
        }

        void add(ModListEntry entry) {
            addEntry(entry);
        }

        @Override
        public void updateWidgetNarration(NarrationElementOutput output) {}
    }

    final class ModListEntry extends AbstractSelectionList.Entry<ModListEntry> {
        final ModMetadata mod;

        ModListEntry(ModMetadata mod) {
            this.mod = mod;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta) {
            graphics.text(font, Component.literal(mod.getName() + " " + mod.getVersion().getFriendlyString())
                    .getVisualOrderText(), getContentX(), getContentY(), 0xFFFFFFFF);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
            select();
            return true;
        }

        void select() {
            list.setSelected(this);
            selected = this;
        }
    }
}
