package com.dalvivik;

/**
 * A saved connection profile, as NetExtenderControl.loadSavedProfiles and saveProfiles pass it.
 * Nothing in this version reads a member of it.
 */
public class Profile {
}
