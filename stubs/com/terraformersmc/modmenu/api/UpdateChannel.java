package com.terraformersmc.modmenu.api;

/** Stand-in for ModMenu's update channels. */
public enum UpdateChannel { RELEASE }
