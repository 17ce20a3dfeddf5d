/*
 * Registers a Trino plugin whose only system access control factory is the OPA-backed one.
 */
package com.torvivio.trino;

import io.trino.spi.Plugin;
import io.trino.spi.security.SystemAccessControlFactory;

import java.util.List;

public class OpaPlugin implements Plugin {
    @Override
    public Iterable<SystemAccessControlFactory> getSystemAccessControlFactories() {
        return List.of(new OpaSystemAccessControlFactory());
    }
}
