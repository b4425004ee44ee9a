/*
 * Holds one LocaleConfig, created when this class is first initialized.
 */
package com.lorronex.spiritgames.storage;

final class InstanceHolder {
    static final LocaleConfig instance = new LocaleConfig();
}
