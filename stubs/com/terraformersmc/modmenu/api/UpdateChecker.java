package com.terraformersmc.modmenu.api;

/** Stand-in for ModMenu's update checker of one mod; null or no update means none. */
public interface UpdateChecker {
    UpdateInfo checkForUpdates();
}
