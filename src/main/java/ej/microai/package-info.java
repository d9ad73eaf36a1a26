/**
 * Makes non-null the default nullness for references throughout the ej.microai package.
 */
@NonNullByDefault
package ej.microai;

import ej.annotation.NonNullByDefault;
