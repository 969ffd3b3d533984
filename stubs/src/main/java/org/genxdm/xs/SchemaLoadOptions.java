// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs;

import java.util.HashMap;
import java.util.Map;

/**
 * Named options of schema loading.
 */
public class SchemaLoadOptions {
    private final Map<String, String> options = new HashMap<>();
    public void setOption(String name, String value) { options.put(name, value); }
    public String getOption(String name) { return options.get(name); }
}
