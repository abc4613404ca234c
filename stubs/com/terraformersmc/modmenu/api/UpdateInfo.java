package com.terraformersmc.modmenu.api;

import net.minecraft.network.chat.Component;

/** Stand-in for ModMenu's report of one mod's update. */
public interface UpdateInfo {
    boolean isUpdateAvailable();

    Component getUpdateMessage();

    String getDownloadLink();

    UpdateChannel getUpdateChannel();
}
