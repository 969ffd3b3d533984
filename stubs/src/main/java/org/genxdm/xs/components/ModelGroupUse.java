// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.components;

/**
 * A particle whose term is a model group.
 */
public interface ModelGroupUse extends SchemaParticle {
    @Override
    ModelGroup getTerm();
}
