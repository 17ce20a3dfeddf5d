/*
 * Exposes the OPA access control to Trino under the name "OPA". Each instance is built from the
 * given config map, which may supply opa-hostname and opa-port.
 */
package com.torvivio.trino;

import io.trino.spi.security.SystemAccessControl;
import io.trino.spi.security.SystemAccessControlFactory;

import java.util.Map;

public class OpaSystemAccessControlFactory implements SystemAccessControlFactory {

    @Override
    public String getName() {
        return "OPA";
    }

    @Override
    public SystemAccessControl create(Map<String, String> config) {
        // Each call replaces the static host and port used by every existing instance.
        return new OpaSystemAccessControl(config);
    }

}
