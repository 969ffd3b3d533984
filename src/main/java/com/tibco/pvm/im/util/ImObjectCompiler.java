/*
 * Turns in-memory module and process definitions into compiled runtime objects. Module compilation
 * maps each process definition name to its primary id and compiles the module's non-property
 * attributes. Process compilation compiles the process attributes, builds an id mapper from task
 * primary ids to task index ids, compiles each task and link against that mapper, and then
 * initializes the process with both arrays. compileAttrs is shared by all of these steps: it runs
 * each attribute value through the serializer the registry finds for its data type and wraps the
 * result in a compiled attribute.
 */
package com.tibco.pvm.im.util;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmCompoundAttr;
import com.tibco.pvm.api.util.attr.filters.PmFilterNonPropertyAttrs;
import com.tibco.pvm.im.api.ImDefProcess;
import com.tibco.pvm.im.api.ImModule;
import com.tibco.pvm.infra.support.compiled.IpmCompiledModule;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.impl.IpmCmpIdMapper;
import com.tibco.pvm.infra.support.compiled.impl.IpmCmpImCpdDefAttr;
import com.tibco.pvm.infra.support.compiled.impl.IpmCmpImDefAttr;
import com.tibco.pvm.infra.support.compiled.impl.IpmCompiledLinkImpl;
import com.tibco.pvm.infra.support.compiled.impl.IpmCompiledModuleImpl;
import com.tibco.pvm.infra.support.compiled.impl.IpmCompiledProcessImpl;
import com.tibco.pvm.infra.support.compiled.impl.IpmCompiledTaskImpl;
import com.tibco.pvm.infra.support.objdata.IpmControlData;
import com.tibco.pvm.infra.support.objdata.IpmLinkData;
import com.tibco.pvm.infra.support.objdata.IpmTaskData;
import com.tibco.pvm.infra.util.IpmSerializerHolder;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Compiler for compiling PBO objects into a form that can be executed.
 */
public class ImObjectCompiler {

    /**
     * Used by the instance methods; the static variants take the registry as an argument instead.
     */
    private final IpmSerializerRegistry registry;

    public ImObjectCompiler(final IpmSerializerRegistry registry) {
        this.registry = registry;
    }

    /**
     * Compiles the {@link ImModule}
     */
    public IpmCompiledModule compileModule(final PmContext context, final ImModule module) {
        return compileModule(context, this.registry, module);
    }

    /**
     * Compiles the {@link ImModule}
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static IpmCompiledModule compileModule(final PmContext context,
            final IpmSerializerRegistry registry, final ImModule module) {
        final List<PmProcessDefinition> definitions = module.getDefinitions(context);
        final Map<String, Long> nameToIdMap = new HashMap<String, Long>();
        for (final PmProcessDefinition definition : definitions) {
            // If two definitions share a name, the id of the later one wins.
            nameToIdMap.put(definition.getName(context), definition.getId().getPrimaryId());
        }

        final IpmCompiledModuleImpl cmpModule =
                new IpmCompiledModuleImpl(context, module, nameToIdMap);
        final List<PmAttribute> attrs =
                module.getAttributes(context, PmFilterNonPropertyAttrs.INSTANCE);
        cmpModule.initializeAttributes(compileAttrs(context, module, registry, attrs));
        return cmpModule;
    }

    /**
     * Compiles the given process definition.
     */
    public IpmCompiledProcess compileProcess(final PmContext context,
            final ImDefProcess processDefinition) {
        return compileProcess(context, this.registry, processDefinition);
    }

    /**
     * Compiles the given process definition together with its tasks and links.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static IpmCompiledProcess compileProcess(final PmContext context,
            final IpmSerializerRegistry registry, final ImDefProcess procDef) {
        final IpmCompiledProcessImpl cmpProcess = new IpmCompiledProcessImpl(context, procDef);

        final List<PmTask> tasks = procDef.getTasks(context, null);
        final List<PmLink> links = procDef.getLinks(context, null);

        final List<PmAttribute> attrs =
                procDef.getAttributes(context, PmFilterNonPropertyAttrs.INSTANCE);
        cmpProcess.initializeAttributes(compileAttrs(context, procDef, registry, attrs));

        // The mapper is filled from the task list when it is built and returns null for any
        // primary id that is not one of this process's tasks; the same mapper is passed to every
        // compiled task and link and to the process itself.
        final IpmCmpIdMapper idMapper = new IpmCmpIdMapper() {
            final Map<Long, Integer> indexIdByTaskId = new HashMap<Long, Integer>();
            {
                for (final PmTask task : tasks) {
                    // Each task must implement IpmControlData; its index id is narrowed to int.
                    this.indexIdByTaskId.put(task.getId().getPrimaryId(),
                            (int) ((IpmControlData) task).getIndexId());
                }
            }

            @Override
            public Integer getCompiledId(final long primaryId) {
                return this.indexIdByTaskId.get(primaryId);
            }
        };

        // The compiled arrays keep the order returned by getTasks and getLinks; tasks must be
        // IpmTaskData and links IpmLinkData, or the casts fail.
        final IpmCompiledTaskImpl[] cmpTaskAry = new IpmCompiledTaskImpl[tasks.size()];
        for (int i = 0; i < tasks.size(); i++) {
            final PmTask task = tasks.get(i);
            cmpTaskAry[i] = new IpmCompiledTaskImpl(context, cmpProcess, (IpmTaskData) task, idMapper);

            final List<PmAttribute> taskAttrs =
                    task.getAttributes(context, PmFilterNonPropertyAttrs.INSTANCE);
            cmpTaskAry[i].initializeAttributes(compileAttrs(context, task, registry, taskAttrs));
        }

        final IpmCompiledLinkImpl[] cmpLinkAry = new IpmCompiledLinkImpl[links.size()];
        for (int i = 0; i < links.size(); i++) {
            final PmLink link = links.get(i);
            cmpLinkAry[i] = new IpmCompiledLinkImpl(context, cmpProcess, (IpmLinkData) link, idMapper);

            final List<PmAttribute> linkAttrs =
                    link.getAttributes(context, PmFilterNonPropertyAttrs.INSTANCE);
            cmpLinkAry[i].initializeAttributes(compileAttrs(context, link, registry, linkAttrs));
        }

        // Initialization comes last, after every task and link has been compiled with its
        // attributes.
        cmpProcess.initialize(context, idMapper, cmpTaskAry, cmpLinkAry);

        return cmpProcess;
    }

    /**
     * This method is required where values defined against the attributes provided at design time
     * need to be updated to runtime resulting in serialization of the same.
     * 
     * @return Compiled attributes.
     */
    public static List<PmAttribute> compileAttrs(final PmContext context, final PmObject owner,
            final IpmSerializerRegistry registry, final List<PmAttribute> attrs) {
        if (attrs == null || attrs.isEmpty()) {
            // The empty result is immutable, so callers must not add to it.
            return Collections.emptyList();
        }

        final List<PmAttribute> compiledAttrs = new ArrayList<PmAttribute>();
        // Kept outside the loop so the catch can name the attribute that was being processed when
        // the failure happened.
        String currentAttrName = null;

        try {
            for (final PmAttribute attr : attrs) {
                currentAttrName = attr.getName();

                final DataType dataType = attr.getDataType();
                // The lookup uses the data type's own serializer, else its type system default;
                // with neither, the value is not serialized and the transfer is used as it stands.
                final IpmSerializerHolder holder = registry.getSerializer(dataType, false);
                // Every attribute must also be a PmMemTransfer; the serializer writes into it, and
                // its serializable form and details are read back below, so serialization has to
                // run first.
                final PmMemTransfer transfer = (PmMemTransfer) attr;

                if (holder != null) {
                    final PmMemSerializer serializer = (PmMemSerializer) holder.getSerializer();
                    serializer.serialize(context, owner, transfer, attr.getValue());
                }

                // Compound attributes are wrapped in the compound compiled form, and all others in
                // the plain one.
                if (attr instanceof PmCompoundAttr) {
                    compiledAttrs.add(new IpmCmpImCpdDefAttr((PmCompoundAttr) attr, transfer
                            .getSerializable(context), transfer.getSerializationDetails()));
                } else {
                    compiledAttrs.add(new IpmCmpImDefAttr(attr, transfer.getSerializable(context),
                            transfer.getSerializationDetails()));
                }
            }
        } catch (final Exception ex) {
            // Any failure, including a bad cast, becomes one PmModelException that carries the
            // attribute name and the owner object.
            throw new PmModelException(102109, new Object[] {currentAttrName}, ex, owner);
        }
        return compiledAttrs;
    }
}
