/*
 * Marker interface for IpmIdGenLong generators in this package; it adds no methods.
 */
package com.tibco.pvm.im.util.id;

import com.tibco.pvm.infra.util.IpmIdGenLong;

public interface ImIdGenLong extends IpmIdGenLong {

}
