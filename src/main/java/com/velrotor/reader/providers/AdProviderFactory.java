package com.velrotor.reader.providers;

/**
 * Finds the ad provider modules built into this app; a module that is left out throws
 * ClassNotFoundException.
 */
public class AdProviderFactory {

    /**
     * The class names are plain strings, so a renamed or moved provider is only found missing at
     * run time. The one-argument Class.forName also initialises the class it finds, running its
     * static initialisers.
     */
    public static Class<?> getAdtechProviderClass() throws ClassNotFoundException {
        return Class.forName("com.velrotor.reader.providers.AdtechAdProvider");
    }

    public static Class<?> getCxenseProviderClass() throws ClassNotFoundException {
        return Class.forName("com.velrotor.reader.providers.CxenseAdProvider");
    }

    public static Class<?> getDfpProviderClass() throws ClassNotFoundException {
        return Class.forName("com.velrotor.reader.providers.DfpAdProvider");
    }
}
