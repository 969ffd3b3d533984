package com.tibco.pvm.api.util.attr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmBulkSetException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;
import java.util.Map;

/**
 * The main interface for objects carrying PmAttributes. PmAttributes are used to attach secondary meta-data to 
 * Pm objects.
 * @ingroup AttrSupport
 */
public interface PmAttributed {

	/**
	 * Tells whether the given attribute is defined in this at the time of invocation.
	 * 
	 * @param context
	 *            The context. Must not be null.
	 * @param name
	 *            The attribute name.
	 * @return True if the attribute is defined. False if not.
	 */
	boolean isAttributeDefined(PmContext context, String name);

	/**
	 * Defines a new attribute in this model.
	 * 
	 * @param ctx
	 *            The context. Must not be null.
	 * @param attr
	 *            The attribute definition.
	 * @see #isAttributeDefined(PmContext,String)
	 */
	void defineAttribute(PmContext ctx, PmAttribute attr);

	/**
	 * Defines a new attribute in this model.
	 * 
	 * @param context
	 *            The context. Must not be null.
	 * @param name
	 *            The attribute name. Must not be null or empty.
	 * @param exprType
	 *            The attribute DataType. Must not be null.
	 * @param anInitOrNull
	 *            The initial value.
	 * @param details
	 *            The details for the attribute.
	 * @see #isAttributeDefined(PmContext,String)
	 */
	void defineAttribute(PmContext context, String name, DataType exprType, Object anInitOrNull, Short details);

	/**
	 * Removes an attribute from this model.
	 * 
	 * @param context
	 *            The context. Must not be null.
	 * @param name
	 *            The attribute name.
	 */
	void removeAttribute(PmContext context, String name);

	/**
	 * <p>
	 * Returns the named attribute definition from the container.
	 * For a simple access of the attribute value use {@link PmAttributed#getAttributeValue}.
	 * </p>
	 * @param sessionOrNull
	 *            The optional session.
	 * @param name
	 *            The attribute name.
	 * @return A PmAttribute definition.
	 */
	PmAttribute getAttribute(PmContext sessionOrNull, String name);

	/**
	 * Resolves an attribute value.
	 * 
	 * @param ctxOrNull The context. May be null.
	 * @param attrName The attribute name.
	 * @return The attribute value, in the given evaluation context.
	 * @throws PmModelException
	 *             If there is no attribute with the given name, or if some other problem was detected.
	 */
	Object getAttributeValue(PmContext ctxOrNull, String attrName) throws PmModelException;

	/**
	 * Returns the raw value of the named attribute.
	 * 
	 * @param ctxOrNull
	 *            The session context. May be null.
	 * @param attrName
	 *            The attribute name.
	 * @return The raw value.
	 * @throws PmModelException
	 */
	Object getAttributeRawValue(PmContext ctxOrNull, String attrName) throws PmModelException;

	/**
	 * <p>
	 * Sets the value of the named attribute.
	 * </p>
	 * 
	 * @param context
	 *            The context.
	 * @param name
	 *            The attribute name. Must not be null or empty.
	 * @param theValue
	 *            The new attribute value. Must be type-compatible.
	 * @throws PmModelException
	 *             If the attribute with the given name doesn't exist, or if the new value is incompatible,
	 *             or if some other problem was detected.
	 */
	void setAttributeValue(PmContext context, String name, Object theValue) throws PmModelException;

	/**
	 * Updates an attribute value.
	 * 
	 * @param context
	 *            The context. May be null.
	 * @param name
	 *            The attribute name.
	 * @param newVal
	 *            The new value.
	 * @return The updated attribute.
	 * @throws PmModelException
	 *             If the update failed.
	 */
	PmAttribute updateAttributeValue(PmContext context, String name, Object newVal) throws PmModelException;

	/**
	 * Sets the traits of an attribute.
	 * 
	 * @param context
	 *            the context.
	 * @param name
	 *            the attribute name.
	 * @param traits
	 *            the traits value.
	 * @throws PmAttributeNotFoundException
	 *             when attempting to set the traits of an unknown attribute.
	 */
	public void setAttributeTraits(PmContext context, String name, Short traits) throws PmAttributeNotFoundException;
	
	/**
	 * <p>
	 * Fetches a list of attributes based on the requirements specified by the filtering mechanism used. The filter
	 * may be null, meaning that no filter is to be applied.
	 * </p>
	 * @param context The context object.
	 * @param filterOrNull The filter. If null then it does not get called.
	 * @return List of attributes.
	 */
	public List<PmAttribute> getAttributes(PmContext context, PmAttrFilter filterOrNull);
	
	/**
	 * Sets a context and map of attribute name to attribute values.
	 * 
	 * @param context
	 *            The session context.
	 * @param attrMap
	 *            A map of attribute name to attribute value. Must not be null.
	 * @throws PmModelException
	 * 
	 * @see #setAttributeValues(PmContext, Map, PmAttributed.SettingStrategy)
	 */
	public void setAttributeValues(PmContext context, Map<String, Object> attrMap) throws PmModelException;



	/***
	 * <p>
	 * Sets a context and map of attribute name to attribute values.
	 * </p>
	 * 
	 * @param context
	 *            The session context.
	 * @param attrMap
	 *            A map of attribute name to attribute value. Must not be null.
	 * @param strat
	 *            The strategy to apply.
	 * @throws PmBulkSetException
	 * @deprecated  This API should not be used.
	 */
	@Deprecated
	public void setAttributeValues(PmContext context, Map<String,Object> attrMap, SettingStrategy strat) throws PmBulkSetException;
	
	/**
	 * <p>
	 * The strategy applied when setting several attribute values at once.
	 * </p>
	 * 
	 * @ingroup AttrSupport
	 * @deprecated  This API should not be used.
	 */
	@Deprecated
	public enum SettingStrategy {
		
		/**
		 * Stops at the first value that fails.
		 */
		FIRST_FAILURE,
		
		/**
		 * Stops at the first failure and undoes the values already set.
		 */
		FIRST_FAILURE_ROLLBACK,
		
		/**
		 * Tries every entry regardless of failures.
		 */
		IGNORE_FAILURE
		
	}
}
