/*
 * A serializable in-memory token with a settable id, a short loop count and a step that relinks it
 * to its process after reading.
 */
package com.tibco.pvm.im.rt.imr;

import com.tibco.pvm.infra.api.mi.IpmToken;

import java.io.Serializable;

public interface ImrInstToken
    extends IpmToken, Serializable
{

    void setId(int id);

    short getLoopCount();

    void setLoopCount(short loopCount);

    void finalizeDeserialization(ImrInstProcess imrInstProcess);

}
