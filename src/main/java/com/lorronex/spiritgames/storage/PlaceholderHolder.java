/*
 * Declares an empty final class with no fields or methods.
 */
package com.lorronex.spiritgames.storage;

public final class PlaceholderHolder {
}
