/*
 * A Type parameterized by PmObjectSpace that also reports an XA requirement and its behavior.
 */
package com.tibco.pvm.api.obj;

import com.tibco.expr.core.util.type.Type;
import com.tibco.pvm.api.behavior.PmBaseBehavior;

public interface PmObjectType extends Type<PmObjectSpace> {

    public boolean requiresXA();

    /**
     * @return the behavior
     */
    public PmBaseBehavior getBehavior();

}
