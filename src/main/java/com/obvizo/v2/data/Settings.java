/*
 * Reads per-section settings from a properties resource that is loaded once, when the class
 * initialises. Each key is a section id plus a suffix, so section 12's type is found under
 * "12.type".
 */
package com.obvizo.v2.data;

import com.obvizo.v2.data.SettingsConstants.ModuleType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The sections' settings, read from gbsettings.properties, which ships with the app. An unknown
 * section id has no type and every flag false.
 */
public class Settings {

    private static final Properties sSections = new Properties();

    static {
        // Any failure here fails class initialisation, after which every use of Settings throws.
        try (InputStream in = Settings.class.getResourceAsStream("gbsettings.properties")) {
            sSections.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = sSections.getProperty(sectionId + ".type");
        // valueOf is case-sensitive and throws IllegalArgumentException for a value that is not
        // LIVE or PODCAST.
        return type == null ? null : ModuleType.valueOf(type);
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        // parseBoolean is true only for "true", in any letter case; a missing key gives false.
        return Boolean.parseBoolean(sSections.getProperty(sectionId + ".disablenotificationplayer"));
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return Boolean.parseBoolean(sSections.getProperty(sectionId + ".livenobufferwhenstopped"));
    }
}
