/*
 * Builds the two kinds of action spec, notify and start-process, and copies an existing spec with
 * new action data. Both private implementations serialize by hand. Instead of the referenced work
 * unit or process definition object, they write its id URI. On reading, they keep that id in a
 * transient field and set a flag, and coalesce(context) later resolves the id back to an object
 * and passes coalesce on to Coalesceable action data. readObject calls coalesce at once when the
 * stream is a PmContextHolder with a non-null context. Otherwise getWorkUnit or getDefinition
 * returns null until a caller runs coalesce.
 */
package com.tibco.pvm.services.action.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.services.action.util.specs.PmNotifyActionSpec;
import com.tibco.pvm.services.action.util.specs.PmStartProcActionSpec;
import com.tibco.pvm.util.support.Coalesceable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PmActionSpecs {
    private PmActionSpecs() {
    }

    public static PmNotifyActionSpec newNotifyActionSpec(PmWorkUnit target, Integer modelEventCode, Object actionData) {
        // A null event code defaults to 20, and an explicit value is unboxed and stored as given.
        int code = modelEventCode == null ? 20 : modelEventCode;
        return new PmNotifyActionSpecImpl(target, code, actionData);
    }

    public static PmStartProcActionSpec newStartProcActionSpec(PmProcessDefinition definition, PmExecMode execMode, String instanceName, boolean addTimeStamp, Object actionData) {
        return new PmStarProcActionSpecImpl(definition, execMode, instanceName, addTimeStamp, actionData);
    }

    @Deprecated
    public static PmStartProcActionSpec newStartProcActionSpec(PmContext context, PmProcessDefinition definition, PmExecMode execMode, String instanceName, boolean addTimeStamp, Object actionData) {
        // The context argument is ignored, so the result is the same as from the overload without
        // it.
        return new PmStarProcActionSpecImpl(definition, execMode, instanceName, addTimeStamp, actionData);
    }

    /**
     * Keeps every field of the given spec and replaces only the action data in a new object,
     * leaving the original alone. The choice is made by interface, so any implementation of either
     * spec interface is accepted.
     */
    public static PmActionSpec updateActionSpecData(PmActionSpec actionSpec, Object data) {
        if(actionSpec instanceof PmNotifyActionSpec) {
            return new PmNotifyActionSpecImpl((PmNotifyActionSpec) actionSpec, data);
        } else if(actionSpec instanceof PmStartProcActionSpec) {
            return new PmStarProcActionSpecImpl((PmStartProcActionSpec)actionSpec, data);
        } else {
            // Any other spec type lands here, and a null spec also fails on this line, with a
            // NullPointerException from getClass.
            throw new IllegalStateException("Unknown ActionSpec Type: "+actionSpec.getClass());
        }
    }

    /**
     * Notify spec holding a target work unit, a model event code and action data.
     */
    private static class PmNotifyActionSpecImpl implements PmNotifyActionSpec, Coalesceable, Serializable {
        private static final long serialVersionUID = 1L;
        PmWorkUnit m_target;
        int m_eventCode;
        Object m_actionData;
        // added for coalesce-able
        private transient String targetId;
        /**
         * Set by readObject and cleared by the first coalesce, so the lookup runs at most once per
         * deserialized object.
         */
        private boolean m_needsToCoalesce;

        PmNotifyActionSpecImpl(PmWorkUnit target, int eventCode,Object actionData) {
            m_target = target;
            m_actionData = actionData;
            m_eventCode = eventCode;
        }

        /**
         * Copy constructor used by updateActionSpecData: the target and event code come from the
         * source spec, and the data comes from the argument.
         */
        PmNotifyActionSpecImpl(PmNotifyActionSpec actionSpec, Object data) {
            this.m_target = actionSpec.getWorkUnit();
            this.m_eventCode = actionSpec.getModelEventCode();
            this.m_actionData = data;
        }

        @Override
        public int getModelEventCode() {
            return m_eventCode;
        }

        @Override
        public PmWorkUnit getWorkUnit() {
            return m_target;
        }

        @Override
        public Type getType() {
            return Type.NOTIFY;
        }

        @Override
        public Object getActionData() {
            return m_actionData;
        }

        /**
         * Writes only the event code, the target's id URI as UTF and then the action data, in the
         * order readObject reads them back. A null target throws NullPointerException here.
         */
        private void writeObject(java.io.ObjectOutputStream out) throws IOException, ClassNotFoundException {
            out.writeInt(m_eventCode);
            out.writeUTF(m_target.getId().getURI());
            out.writeObject(m_actionData);
        }

        @Override
        public void coalesce(PmContext context) {
            if(m_needsToCoalesce) {
                // First instantiate all references to PmWorkUnit using ID strings. The ID strings are transient String.

                m_needsToCoalesce = false;
                // The lookup goes through the context's object finder. A missing work unit leaves
                // m_target null and only logs a warning, and the action data is still coalesced.
                m_target = (PmWorkUnit) context.getObjectFinder().findObject(targetId);

                if (m_target == null) {
                    context.getSysContext().getLogger().warn(String.format("Workunit [%s] not found for actionSpec", targetId));
                }

                // let's see if the action data implements Coalesce-able. If it does, coalesce() has to be called on it.
                if (m_actionData instanceof Coalesceable) ((Coalesceable)m_actionData).coalesce(context);
            }
        }

        /**
         * Reads the fields in the order writeObject wrote them, and the target itself stays null
         * until coalesce runs.
         */
        private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
            m_eventCode = in.readInt();
            targetId = in.readUTF();
            m_actionData = in.readObject();

            m_needsToCoalesce = true;

            // A stream that carries a context resolves the target at once, while a plain
            // ObjectInputStream leaves it to a later coalesce call.
            if (in instanceof PmContextHolder) {
                PmContext context = ((PmContextHolder)in).getContext();
                if (context!=null) coalesce(context);
            }
        }


    }

    /**
     * Start-process spec holding a process definition, an execution mode, an instance name, a
     * timestamp flag and action data.
     */
    private static class PmStarProcActionSpecImpl implements PmStartProcActionSpec, Coalesceable, Serializable {
        private static final long serialVersionUID = 1L;
        private PmProcessDefinition m_definition;
        private PmExecMode m_execMode;
        private String m_instanceName;
        private boolean m_addTimeStamp;
        private Object m_actionData;
        /**
         * Only set by readObject, and it holds the definition id URI until coalesce uses it.
         */
        private transient String definitionId;
        // to indicate this has been instantiated from file and hasn't been coalesced to get the actual PmProcessDefinition Object
        private transient boolean needsToCoalesce;

        PmStarProcActionSpecImpl(PmProcessDefinition definition, PmExecMode execMode, String instanceName,
                                        boolean addTimeStamp, Object actionData) {
            m_definition = definition;
            m_execMode = execMode;
            m_instanceName = instanceName;
            m_addTimeStamp = addTimeStamp;
            m_actionData = actionData;
        }

        /**
         * Copy constructor used by updateActionSpecData: every field except the action data comes
         * from the source spec.
         */
        PmStarProcActionSpecImpl(PmStartProcActionSpec actionSpec, Object data) {
            this.m_definition = actionSpec.getDefinition();
            this.m_execMode = actionSpec.getExecMode();
            this.m_instanceName = actionSpec.getInstanceName();
            this.m_addTimeStamp = actionSpec.addTimeStamp();
            this.m_actionData = data;
        }


        @Override
        public Type getType() {
            return Type.START_PROC;
        }


        @Override
        public PmProcessDefinition getDefinition() {
            return m_definition;
        }

        @Override
        public PmExecMode getExecMode() {
            return m_execMode;
        }

        @Override
        public String getInstanceName() {
            return m_instanceName;
        }

        @Override
        public boolean addTimeStamp() {
            return m_addTimeStamp;
        }

        @Override
        public Object getActionData() {
            return m_actionData;
        }

        /**
         * The stream layout is the definition id URI, the exec mode code as a short, the instance
         * name, the timestamp flag, the action data, and then an int marker of -1. A null
         * definition, exec mode or instance name throws NullPointerException.
         */
        private void writeObject(java.io.ObjectOutputStream out) throws IOException, ClassNotFoundException {
            out.writeUTF(m_definition.getId().getURI());
            out.writeShort(m_execMode.toCode());
            out.writeUTF(m_instanceName);
            out.writeBoolean(m_addTimeStamp);
            out.writeObject(m_actionData);
            // end of record marker - not currently used
            out.writeInt(-1);
        }

        @Override
        public void coalesce(PmContext context) {
            // Runs only once after deserialization. It looks the definition up through
            // context.findObject directly, and unlike the notify spec it has no null check or
            // warning.
            if (needsToCoalesce) {
                needsToCoalesce = false;
                // to re-instatiate to the correct PMDefinition
                m_definition = (PmProcessDefinition) context.findObject(definitionId);
                // let's see if the action data implements Coalesce-able. If it does, coalesce() has to be called on it.
                if (m_actionData instanceof Coalesceable) ((Coalesceable)m_actionData).coalesce(context);
            }
        }

        private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
            definitionId = in.readUTF();
            // The short written from toCode is decoded back through PmExecMode.fromCode.
            m_execMode = PmExecMode.fromCode(in.readShort());
            m_instanceName = in.readUTF();
            m_addTimeStamp = in.readBoolean();
            m_actionData = in.readObject();
            // read end of record marker - not currently used
            in.readInt();

            // Marks the definition as unresolved, so getDefinition returns null until coalesce
            // runs.
            needsToCoalesce = true;

            // Same as the notify spec: the definition is resolved here only when the stream
            // supplies a non-null context.
            if (in instanceof PmContextHolder) {
                PmContext context = ((PmContextHolder)in).getContext();
                if (context!=null) coalesce(context);
            }
        }
    }
}
