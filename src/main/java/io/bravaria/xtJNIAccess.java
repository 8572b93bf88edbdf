package io.bravaria;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks classes and members that are accessed from native code.
 */
@Retention(RetentionPolicy.CLASS)
public @interface xtJNIAccess {
}
