/*
 * Empty final class with no fields, methods or constructors declared.
 */
package com.lorronex.download;

public final class ReservedA {
}
