/*
 * Minimal lookup contract: get returns the string setting for a name, and
 * StencilConfigurationHelper treats a null result as a missing value.
 */
package com.nordenia.stencil.lib.core.configuration;

public interface StencilConfiguration {

    String get(String name);
}
