package net.minecraft.util;

/** Stand-in for Minecraft's Util: the platform stands in for the desktop's browser. */
public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        /** Prints the URI that the desktop's browser would open. */
        public void openUri(String uri) {
            System.out.println("Opening in browser: " + uri);
        }
    }
}
