/*
 * Declares an empty final class whose package-private constructor does nothing.
 */
package com.lorronex.spiritgames.storage;

public final class LocaleConfig {

    LocaleConfig() {
    }
}
