package com.terraformersmc.modmenu.api;

import java.util.Map;

/** Stand-in for ModMenu's entrypoint type ("modmenu" in fabric.mod.json). */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }

    default Map<String, UpdateChecker> getProvidedUpdateCheckers() {
        return Map.of();
    }
}
