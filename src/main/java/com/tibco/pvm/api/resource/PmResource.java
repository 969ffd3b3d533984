package com.tibco.pvm.api.resource;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.event.PmMessageEvent;
import com.tibco.pvm.api.session.PmContext;

/**
 * A resource represents a component external to the server such as a file system, document, network socket, etc. Allows the engine to
 * coordinate work between multiple engines.
 * <p/>
 * The behavior of a given resource is based on the resource's <b>type</b>
 * parameter.
 * <p/>
 * The following properties must be unique within the context of an engine group:
 * <ol>
 * <li>The resource's name.</li>
 * <li>The engine instance ID of the engine currently maintaining the resource.</li>
 * </ol>
 * These constraints are associated with the resource's unique key. Each engine group maintains this unique key
 * for the following attribute combinations:
 * <ol>
 * <li>Singleton resources: owner module name and resource name.</li>
 * <li>Distributed resources: owner module name and resource name.</li>
 * </ol>
 * <p/>
 * The unique key attribute(s) are case-insensitive, so violations are not detected by returning different case for an existing attribute.
 * <p/>
 * <p><i>This is an engine interface class, and implemented by the system. It is not
 * intended to be subclassed.
 * </i><p>
 */
public interface PmResource extends PmObject {
    /**
     * Gets the type of the resource.
     *
     * @return 0 or more of the SINGLETON and DISTRIBUTED details flags.
     * @deprecated use {@link #getType(PmContext)}
     */
    @Deprecated
    int getType();

    /*
        * Returns:
        * Only 1 of these flags is allowed to be combined in the returned integer:

        * SINGLETON (default) – Only ONE instance of this resource may exist in the entire engine group for the given resource name across ALL hosts. 0 matching resources will be allowed, or 1.
        * DISTRIBUTED – EVERY engine that has a the resource must have a resource with the same name
    */
    int getType(PmContext context);

    /**
     * Gets the resource details
     *
     * @return data allocated during or supplied at resource creation and subsequently updated as needed.
     * @deprecated use {@link #getDetails(PmContext)}
     */
    @Deprecated
    int getDetails();

    /**
     * Gets the resource details
     *
     * @return data allocated during or supplied at resource creation and subsequently updated as needed.
     */
    int getDetails(PmContext context);

    /**
     * Gets the resource name
     *
     * @return The resource name, unique per engine instance ID.
     */
    String getName(PmContext context);

    /**
     * Gets the owner.
     *
     * @return the module whose instances are linked to the resource specified at process definition time.
     */
    PmModule getOwner(PmContext context);

    /**
     * Only specified on definitions.  Can be null.
     *
     * @param context
     * @return some other resource that this resource depends on
     */
    PmResource getDependency(PmContext context);

    /**
     * Gets the traits associated with a resource instance.
     * Traits are an integer value associated with a resource instance.
     *
     * @param context context instance handle
     * @return the traits associated with this resource instance
     */
    Integer getTraits(PmContext context);


    /**
     * Sets the traits associated with a resource instance.
     * Traits are an integer value associated with a resource instance.
     *
     * @param context context instance handle
     * @param traits  incoming traits
     */
    void setTraits(PmContext context, Integer traits);

    /**
     * Sends a message to a registered listener for this resource type.
     * Only valid if this is a DISTRIBUTED resource instance.
     * <p/>
     * Note: caller must have verified before invoking this method that the resource has a distributed resource
     * listener registered via {@link com.tibco.pvm.api.engine.PmEngine#registerDistributedResourceListener(java.lang.String, com.tibco.pvm.api.event.PmMessageEventListener)}
     * <p/>
     * If the resource listener for that resource type unregisters itself before this method is invoked, or while
     * the control task that sent this message is suspended (due to a commit transaction), this message will be dropped.
     *
     * If specified as an XA activity, the message to be sent MUST include a component whose name matches the resource type.
     * Once this component is removed at the remote side, the applications distributed message listener will be
     * notified via the onEvent call.  If you subsequently abort the task performed on the remote, a separate
     * call will be made on the same thread to perform a compensating task - if one exists.
     *<p/>
     * If specified as an XA activity, this method WILL NOT SEND THE DISTRIBUTED MESSAGE UNTIL THE TRANSACTION COMMITS.
     *
     * @param context context instance handle
     * @param msg - send this message to all instances of this resource type.
     * @see com.tibco.pvm.api.session.PmContext
     * @see com.tibco.pvm.api.engine.PmEngine
     * @see PmMessageEvent
     */
    void scheduleEvent(PmContext context, PmMessageEvent msg);

    /**
     * Gets back the owner engine
     *
     * @param context
     */
    PmEngine getEngine(PmContext context);


}
