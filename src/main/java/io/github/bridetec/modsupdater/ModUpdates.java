/*
 * Holds the mod id string and the shared SLF4J logger that the other classes log through.
 */
package io.github.bridetec.modsupdater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModUpdates {
    public static final String MOD_ID = "modsupdater";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private ModUpdates() {}
}
