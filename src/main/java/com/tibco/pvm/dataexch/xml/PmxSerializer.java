package com.tibco.pvm.dataexch.xml;

import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;

import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * PVM XML Data Exchange Serialization / Deserialization
 * for the various supported DOM types. 
 */
public interface PmxSerializer<N> {

	/**
	 * Serialize an atomic type to a string
	 */
	public String serialize(XmlDataType type, Object atom);
	
	/**
	 * Create an atomic type from a string
	 */
	public Object deserialize(XmlDataType type, String atom);
	
	/**
	 * Serialize a node object to it's string XML equivalent.
	 * @param node - Node object to handle.
	 * @throws PmxException
	 */
	public String serializeNode(N node) throws PmxException;
	/**
	 * When formatted is true, the output is indented for display.
	 */
	public String serializeNode(N node, boolean formatted) throws PmxException;
	
	/**
	 * Deserialize an xml string object to a node object.
	 * @param node - String containing the XML to deserialize.
	 * @throws IOException
	 */
	public N deserializeNode(String node) throws IOException;
	/**
	 * Parses without attaching schema type information.
	 */
	public N deserializeNodeUntyped(String node) throws IOException;
	
	
	/**
	 * Get any parts elements associated to the node object.
	 * @param node - Node object to handle.
	 * @return List of part object associated with the Node object; if no parts are found
	 *         then the original Node object is return if it is of type child dataType (i.e. part).
	 *         Otherwise, the original node object is returned.
	 */
	public List<N> getParts(N node);
	
	/**
	 * Get text value associated with the node object.
	 * @param node - Node object to handle.
	 * @return String representation of the node object.
	 */
	public String getTextValue(N node);
	
	/**
	 * Get the data value for an attribute in a node object.
	 * @param node - Node object to handle.
	 * @param name - Name of the attribute .. specified as QName
	 * @return Attribute value object
	 */
	public Object getValue(N node, QName name);
	
	/**
	 * Check if specified object is a supported node type
	 * @param node - Object to check
	 * @return true if it is a node object; false otherwise
	 */
	public boolean isNode(Object node);
	
	/**
	 * Check if specified object is a document node
	 * @param node - Object to check
	 * @return true if it is a document; false otherwise
	 */
	public boolean isDocumentNode(final N node);
	
	/**
	 * Get document root element for a document node
	 */
	public N getDocumentElement(final N document);
	
	/**
	 * Create QName representation of the node 
	 */
	public QName createQName(N node);
	
	/**
	 * Create node object with at a specific location.
	 * @param location QName representing location of the node
	 * @param type QName representing the type of object
	 * @param value - "Actual" value of the node; null for root, string for groups, and base object for data types.
	 */
	public N createNode(QName location, QName type, Object value);
	
	/**
	 * Create a base array of N (used for processing).
	 * @param size Size of array to create.
	 */
	public N[] nodeArray(int size);
	
	/**
	 * Convert to the associated N object type  
	 * @param obj - Object to convert
	 */
	public <N1, A1> N convert(N1 obj);
	
	/**
	 * Create atom object from object and type
	 */
	public Object convertAtom(Object object, XmlDataType xsiType);
	
	/**
	 * Get type for the serializer.
	 */
	public PmxDataMessageTypes getType();

	/**
	 * The module and process strings identify the context that the node is fixed up for before it
	 * is written out.
	 */
	public String fixUpAndSerialize(N node, String module, String process);
	
	/**
	 * Returns the adjusted node, which callers should use in place of the argument.
	 */
	public N fixUp(N node);
}
