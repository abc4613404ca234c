package net.fabricmc.loader.api.metadata;

/** Stand-in for Fabric Loader's mod metadata: what fabric.mod.json declares. */
public final class ModMetadata {
    /**
     * Only id, name and version are kept; Fabric Loader's metadata declares many more.
     */
    private final String id;
    private final String name;
    private final Version version;

    public ModMetadata(String id, String name, Version version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }
}
