package com.dalvivik;

/**
 * The tunnel's DNS settings, as NetExtenderControl.getDnsSettings returns them. Nothing in this
 * version reads a member of it.
 */
public class DNSSettings {
}
