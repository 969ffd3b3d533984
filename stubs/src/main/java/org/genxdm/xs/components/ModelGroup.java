// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.components;

import java.util.List;
import javax.xml.namespace.QName;

/**
 * A sequence, choice or all group.
 */
public interface ModelGroup extends ParticleTerm {
    Compositor getCompositor();
    QName getName();
    List<SchemaParticle> getParticles();

    /** The compositor of a model group. */
    enum Compositor { All, Choice, Sequence }
}
