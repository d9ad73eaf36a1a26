/*
 * Stand-in for the device platform's annotation library (ej.annotation.NonNullByDefault), which is not served by
 * any registry: an empty marker with no checking behind it.
 */
package ej.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a package whose types, parameters and return values are non-null unless stated otherwise.
 */
@Target(ElementType.PACKAGE)
public @interface NonNullByDefault {
}
