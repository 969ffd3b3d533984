/*
 * An in-memory control identifier that carries optional definition info and builds its URI only
 * when first asked. Both constructors pass IN_MEMORY execution mode, the owner id and the primary
 * id to IpmIdWuImpl. The definition-info constructor takes the object space and object definition
 * id from defInfo. The object-space constructor passes -1 as the definition id and keeps no
 * definition info. getURI encodes the id through IpmCtrlRealizer on its first call and caches the
 * string, and toString wraps that cached URI.
 */
package com.tibco.pvm.im.util.id;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmDefInfo;
import com.tibco.pvm.infra.api.impl.finder.IpmCtrlRealizer;
import com.tibco.pvm.infra.api.impl.id.IpmIdWuImpl;

public class ImCtrlId
    extends IpmIdWuImpl
    implements IpmCtrlId
{
    private final IpmDefInfo m_defInfo;
    private String m_uri;

    public ImCtrlId(String uriPrefix,
                    IpmDefInfo defInfo,
                    long ownerId,
                    long primaryId)
    {
        super(uriPrefix,
              PmExecMode.IN_MEMORY,
              defInfo.getObjectSpace(),
              ownerId,
              primaryId,
              defInfo.getObjectDefId());
        m_defInfo = defInfo;
    }

    public ImCtrlId(String uriPrefix,
                    PmObjectSpace objectSpace,
                    long ownerId,
                    long primaryId)
    {
        super(uriPrefix,
              PmExecMode.IN_MEMORY,
              objectSpace,
              ownerId,
              primaryId,
              -1);
        m_defInfo = null;
    }

    @Override
    public IpmDefInfo getDefInfo()
    {
        return m_defInfo;
    }

    public long getProcessDefId()
    {
        // Without definition info the result is -1, which matches the -1 object definition id that
        // the object-space constructor passes up.
        return m_defInfo == null ? -1 : m_defInfo.getProcessDefId();
    }

    @Override
    public String getURI()
    {
        if (m_uri == null) {
            m_uri = IpmCtrlRealizer.encodeRealObjectId(this);
        }
        return m_uri;
    }

    @Override
    public String toString()
    {
        return String.format("ImCtrlId[%s]", getURI());
    }
}
