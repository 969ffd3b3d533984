/*
 * Declares the in-memory process instance that the control classes depend on. It gives
 * integer-indexed lookups of tasks, links and tokens, and access to the manager, process work,
 * helper and compiled definition. It also creates, copies and finds task and link instances by
 * token, keeps path-starter bookkeeping, and receives value validation passed on from its
 * controls. Serialization runs in two steps: prepForSerialization before writing, then
 * finalizeDeserialization after reading to reattach the helper and manager.
 */
package com.tibco.pvm.im.rt.imr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.im.rt.imr.proxy.ImrInstLinkProxy;
import com.tibco.pvm.im.rt.imr.proxy.ImrInstTaskProxy;
import com.tibco.pvm.im.rt.imr.util.ImrHelper;
import com.tibco.pvm.im.rt.imr.util.ImrProcessManager;
import com.tibco.pvm.im.rt.imr.util.work.ImrProcessWork;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.util.IpmCrossInvocable;
import com.tibco.pvm.infra.api.util.lifecycle.IpmLifeCycleDelagator;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;

import java.util.List;

public interface ImrInstProcess
    extends PmProcessInstance, IpmCrossInvocable,
            IpmLifeCycleDelagator
{

    ImrProcessManager getManager();

    ImrProcessWork getProcessWork();

    ImrHelper getHelper();

    /**
     * During deserialization, controls pass the primary ids they wrote out as indexes here and to
     * getLink and getToken.
     */
    ImrInstTask getTask(int index);

    ImrInstLink getLink(int index);

    IpmCompiledProcess getDefProcess();

    /**
     * Controls pass a definition's object space and id plus a token to find the instance of that
     * definition reached by that token. When the result is null, the caller builds a proxy
     * instead.
     */
    PmControl findInstanceByToken(
            PmContext context,
            ImrInstTask parent,
            PmObjectSpace objectSpace,
            long defId,
            PmToken token);

    ImrInstToken createInitialToken(
            ImrInstToken originatorToken,
            PmControl ctrlInstCreated);

    int addToken(
            ImrInstToken token);

    ImrInstTask createZerothTask(
            PmContext executionContext,
            ImrInstTaskProxy imrInstTaskProxy);

    ImrInstLink createZerothLink(
            PmContext context,
            ImrInstLinkProxy imrInstLinkProxy);

    ImrInstTask copyTask(
            PmContext context,
            ImrInstTask source,
            IpmCompiledTask copyMe);

    ImrInstLink copyLink(ImrInstTask task, IpmCompiledLink link);

    int addTask(ImrInstTask task);

    ImrInstToken getToken(int tokenId);

    /**
    *  Allow any manipulation of self in preparation for serialization.
    *
    * @param context - the current execution PmContext
     */
    public void prepForSerialization(PmContext context);

    public void finalizeDeserialization(PmContext context,
                                        ImrHelper helper,
                                        ImrProcessManager mgr);

    public List<PmControl> findPathStarterInstances(IpmCtrlId pathStarterDefId);

    /**
     * updatePathStarterEnteredBy calls this with the path starter's id and the control that
     * entered it.
     */
    public void addPathStarterInstance(IpmCtrlId pathStarterDefId, PmControl instance);

    public List<PmTask> findSuccessorTasksToSiblingPathStarter(PmLink starterInstance,
                                                               PmTask current);

    /**
     * ImrInstControlAbstract forwards its own validateSetters and validateSet calls here, so its
     * controls follow the process's setting.
     */
    public abstract boolean validateSetters();

    public abstract void validateSet(PmContext ctx,
                                     PmObject target,
                                     DataType targetType,
                                     Object value)
        throws PmValueValidationException;
}
