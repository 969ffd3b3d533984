// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.types;

/**
 * How a schema type derives from its base.
 */
public enum DerivationMethod {
    Extension, Restriction, List, Union;
}
