/*
 * Converts between strings and genxdm typed-model values for one typed context. Atomic schema
 * types are validated from their lexical form, and other types are parsed as typed documents;
 * nodes and atoms are written back as XML or as canonical lexical form. Parsing, node building and
 * writing reuse per-thread document handlers and a sequence builder, which are created lazily from
 * the typed context. Validation walks a cursor over a node, which may come from another context
 * looked up by message type, and gathers schema errors into a single exception message. Other
 * helpers convert atoms to Java values and back, move nodes and atoms between contexts, and
 * rewrite root elements or namespace bindings before output.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.util;

import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.genxdm.Cursor;
import org.genxdm.NodeKind;
import org.genxdm.bridgekit.xs.CanonicalCastingContext;
import org.genxdm.exceptions.AtomCastException;
import org.genxdm.exceptions.XdmMarshalException;
import org.genxdm.io.ContentHandler;
import org.genxdm.io.DocumentHandler;
import org.genxdm.mutable.MutableModel;
import org.genxdm.names.NamespaceBinding;
import org.genxdm.processor.convert.SequenceConversionFilter;
import org.genxdm.processor.output.ContentWriter;
import org.genxdm.processor.w3c.xs.validation.ValidatorFactory;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.TypedCursor;
import org.genxdm.typed.TypedModel;
import org.genxdm.typed.ValidationHandler;
import org.genxdm.typed.io.SequenceBuilder;
import org.genxdm.typed.io.TypedDocumentHandler;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.xs.exceptions.DatatypeException;
import org.genxdm.xs.exceptions.SchemaException;
import org.genxdm.xs.exceptions.SchemaExceptionCatcher;
import org.genxdm.xs.types.AtomicType;
import org.genxdm.xs.types.NativeType;
import org.genxdm.xs.types.SequenceType;
import org.genxdm.xs.types.Type;

/**
 * Serializer for nodes and atoms of a genxdm typed context.
 *
 * @param <N> the node type
 * @param <A> the atom type
 */
public class IpmxGenxSerializerImpl<N, A> implements PmxSerializer<N>     
{
	/**
	 * Every model, atom bridge, schema and processing call goes through this context, which is set
	 * once in the constructor.
	 */
	private final TypedContext<N, A>		typedContext;
	
	
	/**
	 * Supplies schema type lookups, the logs, and the typed context or serializer that owns a node
	 * or atom from another context.
	 */
	public final PmxGenxDataEnv         	m_dataEnv;
	
	// We hold all sort of thread local resources in here, for all sort of functions (e.g. parse).
	// The drawback is that whenever we want to "get or create" a new resource, we must check the "holder" to
	// ensure we have access to it.
	private final ValidatorFactory<N, A> 	validatorFactory;
	/**
	 * Message type this serializer was created for; getType returns it.
	 */
	private final PmxDataMessageTypes 		messageTypes;
	/**
	 * Each thread gets its own instance from these holders. One serializer can therefore be shared
	 * across threads without two threads using the same handler or builder at once.
	 */
	private ThreadLocal<DocumentHandler<N>> documentHandlerHolder = new ThreadLocal<DocumentHandler<N>>();
	private ThreadLocal<TypedDocumentHandler<N, A>> typedDocumentHandlerHolder = new ThreadLocal<TypedDocumentHandler<N, A>>();
	private ThreadLocal<SequenceBuilder<N, A>> sequenceBuilderHolder = new ThreadLocal<SequenceBuilder<N, A>>();
	
	  /**
	   * The validator factory is built over the same typed context that this serializer uses for
	   * all other work.
	   */
	  public IpmxGenxSerializerImpl(PmxGenxDataEnv dataEnv, TypedContext<N, A> tpcx, PmxDataMessageTypes msgType)
	    {
	        this.typedContext = tpcx; 
	        this.m_dataEnv = dataEnv;
	        validatorFactory = new ValidatorFactory<N, A>(typedContext);
	        this.messageTypes = msgType;
	    }
	
	/**
	 * Returns this thread's untyped document handler, creating it from the processing context on
	 * first use; later calls on the same thread return that instance.
	 */
	private DocumentHandler<N> documentHandler() {
		DocumentHandler<N> result = documentHandlerHolder.get();
		if (result == null) {
			result = typedContext.getProcessingContext().newDocumentHandler();
			documentHandlerHolder.set(result);
		}
		return result;
	}

	/**
	 * Returns this thread's typed document handler, built once around a SAX content validator from
	 * the factory, so documents parsed through it are validated and typed.
	 */
	private TypedDocumentHandler<N, A> typedDocumentHandler() {
		TypedDocumentHandler<N, A> result = typedDocumentHandlerHolder.get();
		if (result == null) {
			result = typedContext.newDocumentHandler(validatorFactory.newSAXContentValidator(), null, null);
			typedDocumentHandlerHolder.set(result);
		}
		return result;
	}

	/**
	 * Unlike the handlers, the builder is reset on every call after the first on this thread.
	 * Callers must therefore take getNode or getNodes before the next call to this method on the
	 * same thread.
	 */
	private SequenceBuilder<N, A> sequenceBuilder() {
		SequenceBuilder<N, A> result = sequenceBuilderHolder.get();
		if (result == null) {
			result = typedContext.newSequenceBuilder();
			sequenceBuilderHolder.set(result);
		} else {
			result.reset();
		}
		return result;
	}
	  
    /**
     * Validate a node, return the typed node 
     * @param node
     * @return typed node
     */
    public N validate(N node, QName type, boolean isElement)
		throws Exception {
   	 	// Verify it's an element
        if (!typedContext.getModel().getNodeKind(node).equals(NodeKind.ELEMENT))
            throw new Exception("Invalid node type: expected: " + NodeKind.ELEMENT.toString() + ", actual: " + typedContext.getModel().getNodeKind(node).toString());
        
        // Verify its tag name
        if (isElement &&
        		(!typedContext.getModel().getNamespaceURI(node).equals(type.getNamespaceURI()) ||
               !typedContext.getModel().getLocalName(node).equals(type.getLocalPart()))) {
        	// The actual name in the message includes the node's prefix.
        	QName name = createQName(node);
            throw  new Exception("Invalid element name: expected: " + type.toString() + ", actual: " + name.toString());
        }
        
        // For an element the declared type comes from its name, so null is passed; otherwise the
        // given QName is the type to validate against.
        TypedCursor cursor = typedContext.newCursor(node);
        return validateCursor(cursor, isElement ? null : type);
    }
    

    /**
     * Validate a node associated with a different context, return the typed node
     * With this interface, other implementation of N can be validated.
     * 
     * @param <N1>  the declared base type of input node
     * @param node the node to be validated
     * @param type the tag name of the node
     * @return typed node is it is an element, document node or other type
     * @throws Exception
     */
    public <N1> N validateAndTransform(N1 node, QName type, boolean isElement, PmxDataMessageTypes nodeMsgType)
		throws Exception {
    	// The node's own context is found from its message type, so the checks below read it
    	// through that model rather than this serializer's; N1 must match that context's node
    	// type.
    	TypedContext<N1, ?> tpcx = m_dataEnv.getTypedContextByType(nodeMsgType);
    	
   	 	// Verify it's an element
        if (!tpcx.getModel().getNodeKind(node).equals(NodeKind.ELEMENT))
            throw new Exception("Invalid node type: expected: " + NodeKind.ELEMENT.toString() + ", actual: " + tpcx.getModel().getNodeKind(node).toString());
        
        // Verify its tag name
        if (isElement &&
        		(!tpcx.getModel().getNamespaceURI(node).equals(type.getNamespaceURI()) ||
               !tpcx.getModel().getLocalName(node).equals(type.getLocalPart()))) {
        	// The prefix is left empty because this name is only used in the message.
        	QName name = new QName(tpcx.getModel().getNamespaceURI(node), tpcx.getModel().getLocalName(node), "");
            throw new Exception("Invalid element name: expected: " + type.toString() + ", actual: " + name.toString());
        }
        
        // The cursor reads from the foreign model, while validateCursor builds the typed result in
        // this serializer's context; this is how the node becomes an N.
        Cursor cursor = tpcx.newCursor(node);
        return validateCursor(cursor, isElement ? null : type);
    }
    
    /**
     * Schema errors are collected in a catcher rather than thrown one at a time. If validate
     * throws and nothing was collected, the throwable is wrapped and also logged at debug level;
     * otherwise the collected messages become the exception text. Errors collected without a throw
     * still fail after the call, so a returned node means no schema error was reported.
     */
    private N validateCursor(Cursor cursor, QName typeName)
		throws Exception {
        // A new validator is made for each call, so each call has its own error catcher.
        ValidationHandler validator = validatorFactory.newXdmContentValidator();
        
        SchemaExceptionCatcher exceptionCatcher = new SchemaExceptionCatcher();
        validator.setSchemaExceptionHandler(exceptionCatcher);
        N n = null;
        
        try {
            n = typedContext.validate(cursor, validator, typeName);
        } catch (Throwable e) {
            if (exceptionCatcher.isEmpty()) {
                if (m_dataEnv.getValidationLog().isDebugEnabled())
                    m_dataEnv.getValidationLog().debug("Validation error", e);
                
                throw  new Exception(e);
            }
            throw  new Exception(describeErrors(exceptionCatcher));
        }
        
        // Covers validators that report errors to the handler and still return a node.
        if (!exceptionCatcher.isEmpty()) {
            throw  new Exception (describeErrors(exceptionCatcher));
		}
    
    return n; 
    }

    /**
     * Joins the localized message of each collected error, each followed by a space; for example,
     * errors "a" and "b" give "a b ". Each error is also logged when debug is on.
     */
    private String describeErrors(SchemaExceptionCatcher exceptionCatcher) {
        StringBuilder exceptionString = new StringBuilder();
        
        for (SchemaException schemaException : exceptionCatcher) {
            exceptionString.append(schemaException.getLocalizedMessage()).append(" ");
            if (m_dataEnv.getValidationLog().isDebugEnabled())
                m_dataEnv.getValidationLog().debug("Validation error", schemaException);
        }
        
        return exceptionString.toString();
    }

    
	/**
	 * Atomic schema types are validated from the string and returned as an unwrapped atom; any
	 * other type is parsed as a typed document. Atom cast and datatype errors become 106002 with
	 * the input, and parse I/O errors become 106003.
	 */
	@Override
	public Object deserialize(XmlDataType dataType, String serialized)
	{
		try
		{
			Object deserializedValue;
			// The data type's name and element flag select the schema type.
			SequenceType type = m_dataEnv.getType( dataType.getName(), dataType.isElement());
			if (type instanceof AtomicType) {
		        try {
		           // validate yields a sequence of atoms, and unwrapAtom reduces it to the single
		           // atom returned.
		           deserializedValue = typedContext.getAtomBridge().unwrapAtom(((AtomicType)type).validate(serialized, typedContext.getAtomBridge()));
		        } catch (AtomCastException ex) {
		              throw new PmxException(106002, new Object[] {serialized}, ex);
		       } catch (DatatypeException e) {
		              throw new PmxException(106002, new Object[] {serialized}, e);
		       }
		    }
		    else {
				// Non-atomic content is parsed by the thread's validating typed handler.
				deserializedValue = deserializeNode(serialized.toString());
			}	
		    return deserializedValue;
		}	
		catch(IOException ee)
		{
			throw new PmxException(106003, new Object[]{serialized}, null);
		}
	}

	/**
	 * A null value gives null. Nodes are written as XML whatever the data type; atomic schema
	 * types give canonical form; anything else uses toString. Any failure becomes 106002 with the
	 * value.
	 */
	@Override
	public String serialize(XmlDataType dataType, Object value)
	{
		if(value == null)
	    {
	         return null;
	    }
		try
		{
			// The node implementation is different depending on how it was created.
			// For example, we could be given a GenXeNode or a DOM node and we don't know which N type it is, so the
			// casting would fail
			if (isNode(value)) {
				// node() turns the object into this context's N before it is written.
				return serializeNode(typedContext.getProcessingContext().node(value));
			}
			
			String serializedValue;
			if (dataType != null)
			{
			   SequenceType type = m_dataEnv.getType(dataType.getName(), dataType.isElement());
			     // A schema type that is not atomic falls back to toString.
			     if (type instanceof AtomicType)
		          // here we do a c14n even if the value is an Atom
			         serializedValue = toC14NString(dataType.getName(), value);
			      else
			         serializedValue = value.toString();
			}
			else if (typedContext.getAtomBridge().isAtom(value)) {
			   // With no data type, only atoms of this bridge get canonical form; other objects
			   // use toString.
			   serializedValue = typedContext.getAtomBridge().getC14NForm(typedContext.getAtomBridge().atom(value));
			}
			else 
			   serializedValue = value.toString();
			return serializedValue;
		}
		catch(Exception cause)
		{
			throw new PmxException(106002, new Object[] {value}, cause);
		}
	}

	/**
	 * Looks the name up among schema type definitions and returns null when it is missing or not
	 * atomic, so callers must handle null.
	 */
	private AtomicType atomicType(QName qname)
	{
		Type type = typedContext.getSchema().getComponentProvider().getTypeDefinition(qname);
		return type != null && type.isAtomicType() ? (AtomicType) type : null;
	}

	/**
	 * Atoms are canonicalized directly. Other values first go through convertToAtom with the type
	 * name, so a Double 3.7 for an xs:int type becomes the atom 3.
	 */
	private String toC14NString(QName type, Object value) 
	{
		 Object atom;
		 if(typedContext.getAtomBridge().isAtom(value)) {
		     atom = typedContext.getAtomBridge().atom(value);
		  }
		  else
		     atom = convertToAtom(type, value);
		   return typedContext.getAtomBridge().getC14NForm(atom);
	}

	/**
	 * Delegates to the processing context; convert relies on a false result to treat the object as
	 * a node from another context.
	 */
	@Override
	public final boolean isNode(Object value) {
		return typedContext.getProcessingContext().isNode(value);
	}

	/**
	 * Parses and validates through this thread's typed handler, so the returned node is typed.
	 */
	@Override
	public N deserializeNode(String nodeString)
			throws IOException {
		 Reader characterStream = new StringReader(nodeString);
	     return typedDocumentHandler().parse(characterStream, null); 
	}

	/**
	 * Uses the untyped handler, so no schema validation or typing is applied.
	 */
	public N deserializeNodeUntyped(String nodeString)
			throws IOException {
		 Reader characterStream = new StringReader(nodeString);
	     return documentHandler().parse(characterStream, null); 
	}

	/**
	 * Writes through this thread's typed handler into a string. Marshal and I/O errors both
	 * surface as 106002 with no arguments.
	 */
	public final String serializeNode(N node)
			throws PmxException{
		 	Writer strWriter = new StringWriter();
		 	try
		 	{
		 	   typedDocumentHandler().write(strWriter, node);
		 	}
		 	 catch (XdmMarshalException e) {
		            throw new PmxException(106002, null, e);
		      } catch (IOException ex) {
		            throw new PmxException(106002, null, ex);
		      }
		    return strWriter.toString();
	}

	/**
	 * With fixup requested this uses the typed handler path. Otherwise a plain ContentWriter is
	 * driven by a cursor, which emits the node without going through the handler.
	 */
	@Override
	public final String serializeNode(N node, boolean namespaceFixup)
			throws PmxException {
        
		if (namespaceFixup)
			return serializeNode(node);
		
		Writer strWriter = new StringWriter();
        ContentHandler handler = new ContentWriter(strWriter);
        Cursor cursor = typedContext.getProcessingContext().newCursor(node);
        cursor.write(handler);
        return strWriter.toString();
	}

    /**
     * A document node yields its first child element; any other node is returned unchanged.
     */
    @Override
    final public N getDocumentElement(N node)
    {
        if(isDocumentNode(node))
        {
           return typedContext.getModel().getFirstChildElement(node);
        }

        return node;
    }
    
    final public boolean isDocumentNode(N node)
    {
    	if (typedContext.getModel().getNodeKind(node) == NodeKind.DOCUMENT) 
    	{
    		return true;
    	}
    	
    	return false;
    }

  /**
   * Builds a calendar from the year, month, day, time parts and GMT offset the bridge reports for
   * the atom; the year is widened to BigInteger for the factory. A new DatatypeFactory is obtained
   * on each call.
   */
  private final XMLGregorianCalendar toCalendar(A atom) throws Exception { 
  DatatypeFactory factory;
  factory = DatatypeFactory.newInstance();
  return factory.newXMLGregorianCalendar(BigInteger.valueOf(typedContext.getAtomBridge().getYear(atom)), 
                                         typedContext.getAtomBridge().getMonth(atom), 
                                         typedContext.getAtomBridge().getDayOfMonth(atom), 
                                         typedContext.getAtomBridge().getHourOfDay(atom), 
                                         typedContext.getAtomBridge().getMinute(atom), 
                                         typedContext.getAtomBridge().getIntegralSecondPart(atom), 
                                         typedContext.getAtomBridge().getFractionalSecondPart(atom), 
                                         typedContext.getAtomBridge().getGmtOffset(atom));
  }


    /**
     * A null value gives null. An atom whose data type name differs from the target is
     * re-validated against the target from its wrapped form. Other values are turned into a
     * lexical string and validated. Cast and datatype errors become 106002; typeName is expected
     * to name an atomic schema type.
     */
    public final A  convertToAtom(QName typeName, Object value)
    {                                
       if (value == null) {
         return null;
       }

       AtomicType atomicType = atomicType(typeName);
      try {
        Object atom; 
       
        if (typedContext.getAtomBridge().isAtom(value)) {
            atom = value;
            QName atomType = typedContext.getAtomBridge().getDataType(atom);
          // For example, an atom typed xs:int requested as xs:long is re-validated into an xs:long
          // atom.
          if (!atomType.equals(atomicType.getName())) {
             atom = typedContext.getAtomBridge().unwrapAtom(atomicType.validate(typedContext.getAtomBridge().wrapAtom(atom), typedContext.getAtomBridge()));
          }
        } else {
      /*
	         ===========================================================================
	         GenXdm API: validate does not support implicit conversion
	         We need to handle the conversion between the java type and the xsd type for convenience:
	         integer type (java) should be accepted to create an xsd:int/short/etc type
	         ===========================================================================
      */
         String valString;
             // For integer, int or long native types, decimal, double and string inputs are
             // truncated toward zero before validation: 7.9 gives 7 and "-3.5" gives -3.
             if ((atomicType.getNativeType().isInteger() || atomicType.getNativeType().isInt() || atomicType.getNativeType().isA(NativeType.LONG)) 
                  && ((value instanceof BigDecimal) || (value instanceof Double) || (value instanceof String))) {  
             // truncate any decimal input and validate is an integer
                BigDecimal bigdec;
                  if (value instanceof BigDecimal) {
                     bigdec = ((BigDecimal)value).setScale(0, BigDecimal.ROUND_DOWN);
                  } else if (value instanceof Double) {
                     // new BigDecimal(double) keeps the exact binary value, for example
                     // 7.9000000000000003552..., which truncates to 7.
                     bigdec = new BigDecimal(((Double)value).doubleValue()).setScale(0, BigDecimal.ROUND_DOWN);
                  } else  { // (value instanceof String)
                     // A string that is not a decimal number throws NumberFormatException here,
                     // which the catches below do not handle.
                     bigdec = new BigDecimal(value.toString()).setScale(0, BigDecimal.ROUND_DOWN);
                  }
                  // After setScale(0) there is no fraction left, so the exact conversion succeeds
                  // and prints plain digits.
                  valString = bigdec.toBigIntegerExact().toString();
              } else {
                 valString = value.toString();
              }
             atom = typedContext.getAtomBridge().unwrapAtom(atomicType.validate(valString, typedContext.getAtomBridge()));
            }
            return (A)atom;
       } catch (AtomCastException ex) {
         throw new PmxException(106002, new Object[] {value}, ex);
       } catch (DatatypeException e) {
         throw new PmxException(106002, new Object[] {value}, e);
       } 
    }

    /**
     * With no type name, the atom's own native type is the target. If the atom's native type does
     * not derive from the target, it is cast first; the switch then maps the result to a Java
     * value. Types without a case return canonical form, and any failure becomes 106003 with that
     * form.
     */
    final public Object convertToJavaType(QName typeName, A atom)
    {
       NativeType type = typeName == null ? typedContext.getAtomBridge().getNativeType(atom)  : getNativeType(typeName); 
       if (atom == null) {
          return null;
       }
       try {
          // For example, an xs:int atom requested as xs:decimal needs no cast because int derives
          // from decimal, so getDecimal reads it directly.
          if(!typedContext.getAtomBridge().getNativeType(atom).isA(type)) { 
           // cast the atom to the requested type
             atom =  (A) typedContext.getAtomBridge().castAs(atom, typeName, new CanonicalCastingContext());
           } 
         // Now the Atom type and the  NativeType should match
          switch(type) {
             case ANY_SIMPLE_TYPE:
             case ANY_ATOMIC_TYPE:
                return atom;
             case BOOLEAN:
                return typedContext.getAtomBridge().getBoolean(atom);
            // Date, time and Gregorian partial types all become an XMLGregorianCalendar through
            // toCalendar.
            case DATE:
            case DATETIME:
           case TIME:
            case GYEARMONTH:
            case GYEAR:
            case GMONTHDAY:
            case GDAY:
            case GMONTH: 
               return toCalendar(atom); 
            case DURATION: 
              DatatypeFactory factory = DatatypeFactory.newInstance();
              // Only the whole-second total is kept; newDuration(long) reads milliseconds.
              return factory.newDuration(typedContext.getAtomBridge().getDurationTotalSeconds(atom).longValue() * 1000);
            case BASE64_BINARY:
              return typedContext.getAtomBridge().getBase64Binary(atom);
            case HEX_BINARY:
               return typedContext.getAtomBridge().getHexBinary(atom);
            case QNAME:
               return typedContext.getAtomBridge().getQName(atom);
            case NOTATION:
               return typedContext.getAtomBridge().getNotation(atom);
            case DOUBLE:
               return typedContext.getAtomBridge().getDouble(atom);
            case FLOAT:
               return typedContext.getAtomBridge().getFloat(atom);  // return as Float
            case DECIMAL:
              return typedContext.getAtomBridge().getDecimal(atom);   // return as java.math.BigDecimal.
            case INTEGER:
               return typedContext.getAtomBridge().getInteger(atom);   // return as java.math.BigInteger
            case LONG:
               return typedContext.getAtomBridge().getLong(atom);
            case INT:
               return typedContext.getAtomBridge().getInt(atom);
            case SHORT:
               return typedContext.getAtomBridge().getShort(atom);
            case BYTE:
               return typedContext.getAtomBridge().getByte(atom);
            case UNSIGNED_INT:
               return typedContext.getAtomBridge().getUnsignedInt(atom);
            case UNSIGNED_SHORT:
               return typedContext.getAtomBridge().getUnsignedShort(atom);
            case UNSIGNED_BYTE:
               return typedContext.getAtomBridge().getUnsignedByte(atom); 
         }
          // if no conversion needed return the canonical form ie an xsd:string
          
       }  catch (Exception e)  {
        // An unexpected error happen
          throw new PmxException(106003, new Object[] { typedContext.getAtomBridge().getC14NForm(atom) } , e);
       }
         // Reached for native types with no case above, such as string types, and returns the
         // canonical lexical form.
         return typedContext.getAtomBridge().getC14NForm(atom);

    }

    /**
     * Copies only child elements into a new list; text and attributes are left out, and a node
     * with no child elements gives an empty list.
     */
    public List<N> getParts(N node) {
    	// Return all the child elements of the node
      	TypedModel<N, A> model = typedContext.getModel();
      	List<N> parts = new ArrayList<N>();
      
      	for( N child  : model.getChildElements(node)) {
      		parts.add(child);
      	}
        return parts;

    }
    
    public String getTextValue(N node) {
    	 return typedContext.getModel().getStringValue(node);
    }

    /**
     * A non-empty typed value is reduced to one atom, and an untyped atomic value is converted to
     * the requested type. An empty value is built from the empty string, so types that reject ""
     * raise a PmxException. Atom cast errors become 106016 carrying the serialized node.
     */
    public A getValue(N node, QName type)  {
       Iterable<? extends A> atomValue = 
       typedContext.getModel().getValue(node);
       try {
         if (atomValue.iterator().hasNext()) {
    		        Object atom = typedContext.getAtomBridge().unwrapAtom(atomValue);
    		        QName dataType = typedContext.getAtomBridge().getDataType(atom);
					if(dataType.equals(NativeType.UNTYPED_ATOMIC.toQName())) {  // we construct the value. 
					       atom = convertToAtom(type, atom);
					}
					return (A)atom;
	    	} else  if (!atomValue.iterator().hasNext() && ((type.getLocalPart().getClass().getName())).equals("java.lang.String")) {
	    		return convertToAtom(type, ""); 
	    	}
          	else
	    		return null;
 	    	   	    	
  	} catch (AtomCastException ex) {
  		 throw new PmxException(106016, new Object[] { serializeNode(node) }, ex);
  	}
    }
 
   /**
    * Builds a single element on this thread's builder, annotated with typeName. A non-null value
    * is validated against the atomic type named by typeName or, when typeName is null, against the
    * type of the element's declaration, and is added as text content.
    */
   public N createNode(QName name, QName  typeName, Object value) {
       SequenceBuilder<N, A> builder = sequenceBuilder();
       builder.startElement(name.getNamespaceURI(), name.getLocalPart(), name.getPrefix(), typeName);
       if (value != null) {
    	   AtomicType type;
    	   if (typeName != null)
    		   type =   (AtomicType)atomicType(typeName);
    	   else
    	       type = (AtomicType) typedContext.getSchema().getComponentProvider().getElementDeclaration(name).getType();
    		   
    	   // Raised as 106012 when no atomic type was found for typeName.
    	   if (type == null) {
    		   throw new PmxException(106012, new Object[]  {typeName}, null);
    	   }
		   List<? extends A> atom;
          try {
        	  if(typedContext.getAtomBridge().isAtom(value)) {
        		  // Atoms are wrapped and validated against the target type; other values are
        		  // validated from their toString form.
        		  atom = ((AtomicType)type).validate(typedContext.getAtomBridge().wrapAtom(typedContext.getAtomBridge().atom(value)), typedContext.getAtomBridge());
             }
        	  else
               atom = ((AtomicType)type).validate(value.toString(), typedContext.getAtomBridge());
           } catch (DatatypeException e) {
        	   // Datatype errors become 106001 carrying the value, without the cause.
        	   throw new PmxException(106001, new Object[]  {value}, null);
    	   }
           builder.text(atom);
    	}
       builder.endElement();
       // Must be read before the next sequenceBuilder call on this thread, which resets the
       // builder.
       return builder.getNode();
   }
 
    /**
     * Unlike the name in validateAndTransform, this QName keeps the node's prefix.
     */
    public QName createQName(N node) {
       return new QName(typedContext.getModel().getNamespaceURI(node), typedContext.getModel().getLocalName(node), typedContext.getModel().getPrefix(node));
    }

    /**
     * Allocation is left to the processing context because a generic N[] cannot be created
     * directly.
     */
    public N[] nodeArray(final int capacity)
    {
    	return typedContext.getProcessingContext().nodeArray(capacity);
    }


    /**
     * Nodes this context recognises are converted directly. Otherwise the serializer that owns the
     * node is looked up, and its model streams the node through a filter that maps atoms from the
     * source bridge to this bridge into this thread's builder. Exactly one resulting node is
     * required, or a RuntimeException is thrown.
     */
    public <N1, A1> N convert(N1 node)
    {
       if (node == null) return null;
       if (isNode(node))
        	return typedContext.getProcessingContext().node(node);
       else {
    	   IpmxGenxSerializerImpl<N1, A1> ser = (IpmxGenxSerializerImpl<N1, A1>)m_dataEnv.getSerializer(node);
    	   
    	   TypedContext<N1, A1> tpcx = ser.getTypedContext();
           SequenceBuilder<N, A> seqBuilder = sequenceBuilder();
           SequenceConversionFilter<N1, A1, N, A> smf = new SequenceConversionFilter<N1, A1, N, A>(seqBuilder, tpcx.getAtomBridge(), typedContext.getAtomBridge());
           // Streaming fills seqBuilder, and the result is read before any other builder use on
           // this thread.
           tpcx.getModel().stream(node, smf);
           List<N> nodes = seqBuilder.getNodes();
           if (nodes.size() != 1)
              throw new RuntimeException("Not a tree.");	         					
           return nodes.get(0);
       }
    }
    
    /**
     * Atoms of this bridge are returned as is. Otherwise the owning serializer's bridge gives the
     * canonical form, or toString when it has no context, and this bridge compiles that text as
     * dataType's native type; a foreign integer 42 becomes "42" and then a local atom.
     */
    public Object convertAtom(Object atom, XmlDataType dataType)
    {
       if (atom == null) return null;
       if (typedContext.getAtomBridge().isAtom(atom)) return atom;
       else {
    	   IpmxGenxSerializerImpl<?, ?> ser = (IpmxGenxSerializerImpl<?, ?>)m_dataEnv.getSerializer(atom);
    	   
    	   TypedContext<?, ?> tpcx = ser.getTypedContext();
           String lexicalForm;
			if (tpcx != null) {
				lexicalForm = tpcx.getAtomBridge().getC14NForm(atom);
			} else {
				lexicalForm = atom.toString();
			}
           try {
        	   return typedContext.getAtomBridge().compile(lexicalForm, getNativeType(dataType.getName()));
			} catch (AtomCastException e) {
				 // Compile failures become 106001 carrying the original atom.
				 throw new PmxException(106001, new Object[] { atom }, e);
			}       	         					
       }
    }

	/**
	 * Returns the native type of the named atomic schema type, or null when the name is not
	 * atomic.
	 */
	public NativeType getNativeType(QName name) {
		AtomicType atomicType = atomicType(name);
		if (atomicType != null) {
			return atomicType.getNativeType();
		} else
			return null;
	}

	public PmxDataMessageTypes getType() {
		return this.messageTypes ;
	}
	


	public AtomBridge<A> getAtomBridge() {
		return typedContext.getAtomBridge();
	}
	

   /**
    * Tries ns0, ns1 and so on until a prefix is unbound in the node's scope; if ns0 and ns1 are
    * bound, the result is ns2.
    */
   private String generatePrefix(N node) {
        final String prefixStart = "ns";
        int suffix = 0;
        String newPrefix = prefixStart + suffix;
        
        while (typedContext.getModel().getNamespaceForPrefix(node, newPrefix) != null) {
            ++suffix;
            newPrefix = prefixStart + suffix;
        }
        
        return newPrefix;
    }
   
   /**
    * First uses the element's own prefix if its namespace matches, then a binding declared on the
    * element, then repeats on each parent until getParent returns null. Returns null when nothing
    * matches.
    */
   private String findPrefix(N element, String namespaceURI) {
        String prefix = typedContext.getModel().getPrefix(element);
        
        if (prefix != null) {
            if (namespaceURI.equals(typedContext.getModel().getNamespaceURI(element))) {
                return prefix;
            }
        }
        
        Iterable<NamespaceBinding> bindings = typedContext.getModel().getNamespaceBindings(element);
        for (NamespaceBinding binding : bindings) {
            if (binding.getNamespaceURI().equals(namespaceURI) && binding.getPrefix() != null) {
                return binding.getPrefix();
            }
        }
        
        element = typedContext.getModel().getParent(element);
        
        if (element != null) {            
            return findPrefix(element, namespaceURI);
        }
        
        return null;
    }
    
    /**
     * A null namespace gives null. Documents start the search at the document element and elements
     * at themselves; other nodes start at their parent, but only when that parent is an element.
     */
    private String prefixFor(N node, String namespaceURI) {
        if (namespaceURI == null) {
            return null;
        }
        
        switch (typedContext.getModel().getNodeKind(node)) {
        case DOCUMENT:
                return findPrefix(typedContext.getModel().getFirstChildElement(node), namespaceURI);
        case ELEMENT:
        	return findPrefix(node, namespaceURI);
        default:
                N ancestor = typedContext.getModel().getParent(node);
                
                if (typedContext.getModel().getNodeKind(ancestor).equals(NodeKind.ELEMENT)) {
                        return findPrefix(ancestor, namespaceURI);
                }
        }
        
        return null;
    }
   
    /**
     * Replaces the root element with a new element of the given name, carrying over its
     * attributes, namespace bindings and children, and serializes the result.
     * If the name is incomplete, the node is serialized unchanged.
     * 
     * @param node          A node to be serialized
     * @param namespaceURI  The root node's namespace URI
     * @param localName     The root node's local name
     * @return A serialized String of the fixed up node.
     */
    public String fixUpAndSerialize(N node, String namespaceURI, String localName) {
        N newNode = node;
        
        if (localName != null && namespaceURI != null) {
            MutableModel<N> model = typedContext.getProcessingContext().getMutableContext().getModel();
            String prefix = prefixFor(node, namespaceURI);
            
            // A missing or empty prefix is replaced by a generated one, so the new root always has
            // a prefix.
            if (prefix == null || prefix.length() < 1) {
                prefix = generatePrefix(node);
            }
            
            newNode = model.getFactory(node).createElement(namespaceURI, localName, prefix);
            
            // Attributes are deep copies, while the children below are appended as they are,
            // without copying.
            for (N attribute : model.getAttributeAxis(node, true)) {
                model.insertAttribute(newNode, model.copyNode(attribute, true));
            }
            
            // Every binding declared on the old root is redeclared on the new one, so prefixes
            // used by the moved content still resolve.
            for (NamespaceBinding ns : model.getNamespaceBindings(node)) {
                    model.insertNamespace(newNode, ns.getPrefix(), ns.getNamespaceURI());
            }

            for (N child : model.getChildAxis(node)) {
            	model.appendChild(newNode, child);
            }

        }
        
        // When the name is incomplete, newNode is still the original node.
        return serializeNode(newNode);
    }

	   
    /**
     * Adds the namespace bindings of the document element to each of its child
     * elements that has children, attributes or a prefix and lacks the binding.
     * The node is modified in place.
     * 
     * @param node
     *            A node to be fixed up.
     * @return The supplied node.
     */
    public N fixUp(final N node) {
        // The raw MutableModel is used, so the document element and its children are handled as
        // Object.
        MutableModel model = typedContext.getProcessingContext().getMutableContext().getModel();
        Object ele = getDocumentElement(node);
        Iterable<NamespaceBinding> namespaces = model.getNamespaceBindings(ele);
        Iterable<?> nodeList = model.getChildElements(ele);
        
        for (Object n : nodeList) {
            // Only children with child elements, attributes or a prefix get bindings; an
            // unprefixed child with no child elements or attributes is left alone.
            if (model.getChildElements(n).iterator().hasNext() || model.hasAttributes(n) || model.getPrefix(n) != null) {
                for (NamespaceBinding ns : namespaces) {
                    // Bindings whose prefix already resolves in the child's scope are skipped, so
                    // prefixes that are in scope are not declared again.
                    if (model.getNamespaceForPrefix(n, ns.getPrefix()) == null) {
                        if (m_dataEnv.getLog().isDebugEnabled())  
                        	m_dataEnv.getLog().debug("fixup adding namespace="+ns.getNamespaceURI()+", prefix="+ns.getPrefix()); 
                        	model.insertNamespace(n, ns.getPrefix(), ns.getNamespaceURI());
                    }
                }
            }
        }
        
        return node;
    }

	/**
	 * convert and convertAtom call this on the serializer that owns a foreign node or atom.
	 */
	public TypedContext<N, A> getTypedContext()
	{
		return typedContext;
	}

}
