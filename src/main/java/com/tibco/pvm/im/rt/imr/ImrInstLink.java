/*
 * An in-memory link: a model link that is also an in-memory control.
 */
package com.tibco.pvm.im.rt.imr;

import com.tibco.pvm.api.PmLink;

public interface ImrInstLink
    extends PmLink, ImrInstControl
{

}
