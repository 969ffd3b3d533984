package com.tibco.pvm.dataexch.xml.util;

import java.io.Serializable;

/**
 * Maps between namespace prefixes and namespaces.
 */
public interface PmxNamespaceContext extends Serializable {

    /**
     * Returns the namespace corresponding to the given prefix.
     *
     * @param prefix the prefix as known by this context
     * @return the namespace corresponding to the prefix, null if missing
     */
    String getNamespaceForPrefix(String prefix);

    /**
     * Returns the prefix corresponding to the given namespace.
     *
     * @param namespace the namespace as known by this context
     * @return the prefix corresponding to the namespace, null if missing
     */
    String getPrefixForNamespace(String namespace);
}
