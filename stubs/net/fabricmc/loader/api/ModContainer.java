package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** Stand-in for Fabric Loader's loaded mod: its metadata, and the entrypoints of a mod on the class path. */
public final class ModContainer {
    private final ModMetadata metadata;
    final JsonObject entrypoints;

    ModContainer(ModMetadata metadata, JsonObject entrypoints) {
        this.metadata = metadata;
        this.entrypoints = entrypoints;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
