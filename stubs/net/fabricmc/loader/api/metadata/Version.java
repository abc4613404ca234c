package net.fabricmc.loader.api.metadata;

/** Stand-in for Fabric Loader's mod version: the string as declared. */
public final class Version {
    private final String friendly;

    public Version(String friendly) {
        this.friendly = friendly;
    }

    public String getFriendlyString() {
        return friendly;
    }
}
