/*
 * Static factories validate their arguments and build serializable type specs for data types, XML
 * data types and object types. Each factory rejects a null type name with NullPointerException and
 * a blank one with IllegalArgumentException, then constructs a private implementation class. Every
 * implementation extends PmTypeSpecAbstract, which stores the system name, type space and local
 * name in final fields. Subclasses add the compound flag, the element flag, or the behavior class,
 * attribute list and XA flag.
 */
package com.tibco.pvm.system.registry.specs;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.util.attr.PmAttribute;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * This is a utility class for creating PmTypeSpecs.
 */
public class PmTypeSpecs {

    private PmTypeSpecs() {
        // prevents instantiation
    }

    /**
     * Creates a <code>PmDataTypeSpec</code> of a simple (atomic)
     * data type. A simple type is NOT "compound", as defined by the
     * PmTypeSpecs#newDataTypeSpec(String systemName, String namespace,
     * String name, boolean isCompound) method
     *
     * @param systemName the name of the definition system/registry for the type
     * @param namespace the namespace associated with the name in the <CODE>systemName</CODE>
     * @param name the type name
     * @return a <CODE>PmDataTypeSpec</CODE>
     */
    public static PmDataTypeSpec newDataTypeSpec(String systemName, String namespace, String name) {
        // Delegates with isCompound false, so the same system-name and type-name checks apply.
        return newDataTypeSpec(systemName, namespace, name, false);
    }

    /**
     * Creates a <code>PmDataTypeSpec</code>.
     *
     * @param systemName the name of the definition system/registry for the type
     * @param namespace the namespace associated with the name in the <CODE>systemName</CODE>
     * @param name the type name
     * @param isCompound <CODE>TRUE</CODE> if the type is compound. False for atomic types
     * @return a <CODE>PmDataTypeSpec</CODE>
     */
    public static PmDataTypeSpec newDataTypeSpec(String systemName, String namespace, String name, boolean isCompound) {
        // Tested before trim so a null system name fails with this message instead of the bare
        // NullPointerException trim would raise.
        if (systemName == null) {
            throw new NullPointerException("System name cannot be null");
        }
        // trim makes whitespace-only names count as empty, so "  " is rejected just like "".
        if (systemName.trim().isEmpty()) {
            throw new IllegalArgumentException("System name cannot be an empty String");
        }
        if (name == null) {
            throw new NullPointerException("Type name cannot be null");
        }
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("Type name cannot be an empty String");
        }

        // namespace is never checked and may be null or empty; it is stored as the type space.
        return new PmDataTypeSpecImpl(systemName, namespace, name, isCompound);
    }

    /**
     * Takes no system name because it is fixed to "XML" below; namespace is again unchecked, and
     * only the type name is validated.
     */
    public static PmXmlDataTypeSpec newXmlDataTypeSpec(String namespace, String name, boolean isCompound, boolean isElement) {
        if (name == null) {
            throw new NullPointerException("Type name cannot be null");
        }
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("Type name cannot be an empty String");
        }
        return new PmXmlDataTypeSpecImpl("XML", namespace, name, isCompound, isElement);
    }

    // -------------------------------------------------------------------------

    public static PmObjectTypeSpec newObjectTypeSpec(String systemName, PmObjectSpace objectSpace, String name,
            String behaviorClass, List<PmAttribute> attributes) {
        // Overload without an XA flag.
        if (systemName == null) {
            throw new NullPointerException("System name cannot be null");
        }
        if (systemName.trim().isEmpty()) {
            throw new IllegalArgumentException("System name cannot be an empty String");
        }
        if (objectSpace == null) {
            throw new NullPointerException("ObjectSpace cannot be null");
        }
        if (name == null) {
            throw new NullPointerException("Type name cannot be null");
        }
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("Type name cannot be an empty String");
        }
        // Passes requiresXA false for every object space. behaviorClass is unchecked, and a null
        // attributes list fails inside the implementation constructor, since
        // Collections.unmodifiableList rejects null.
        return new PmObjectTypeSpecImpl(systemName, objectSpace, name, behaviorClass, attributes, false);
    }

    /**
     * Runs the same checks as the overload above, then filters the XA flag by object space.
     */
    public static PmObjectTypeSpec newObjectTypeSpec(String systemName, PmObjectSpace objectSpace, String name,
            String behaviorClass, List<PmAttribute> attributes, boolean requiresXA) {
        if (systemName == null) {
            throw new NullPointerException("System name cannot be null");
        }
        if (systemName.trim().isEmpty()) {
            throw new IllegalArgumentException("System name cannot be an empty String");
        }
        if (objectSpace == null) {
            throw new NullPointerException("ObjectSpace cannot be null");
        }
        if (name == null) {
            throw new NullPointerException("Type name cannot be null");
        }
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("Type name cannot be an empty String");
        }
        // XA is only honoured for the TASK object space
        final boolean reqXA = objectSpace == PmObjectSpace.TASK ? requiresXA : false;
        // reqXA keeps the caller's flag only for PmObjectSpace.TASK. For example, requiresXA true
        // with any other space yields a spec whose requiresXA() returns false.
        return new PmObjectTypeSpecImpl(systemName, objectSpace, name, behaviorClass, attributes, reqXA);
    }

    // =========================================================================
    // Implementations
    // =========================================================================

    // -------------------------------------------------------------------------
    private static class PmDataTypeSpecImpl extends PmTypeSpecAbstract<String> implements
            PmDataTypeSpec, Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Set once at construction from the factory argument; the three-argument factory always
         * passes false.
         */
        private final boolean m_isCompound;

        PmDataTypeSpecImpl(String systemName, String namespace, String name, boolean isCompound) {
            super(systemName, namespace, name);
            m_isCompound = isCompound;
        }

        @Override
        public boolean isCompound() {
            return m_isCompound;
        }

        @Override
        public String toString() {
            // Prints system, space and name. For example, ("sys", "ns", "T") gives
            // DataType[sys:ns:T], and a null namespace prints as null.
            return String.format("DataType[%s:%s:%s]", getTypeSystemName(), getTypeSpace(), getTypeLocalName());
        }

    }

    // -------------------------------------------------------------------------
    private static class PmXmlDataTypeSpecImpl extends PmDataTypeSpecImpl implements PmXmlDataTypeSpec, Serializable {

        private static final long serialVersionUID = 1L;
        private final boolean m_isElement;

        PmXmlDataTypeSpecImpl(String systemName, String namespace, String name, boolean isCompound, boolean isElement) {
            // The superclass stores the system name, namespace and compound flag; this class adds
            // only the element flag.
            super(systemName, namespace, name, isCompound);
            m_isElement = isElement;
        }

        @Override
        public String toString() {
            // Leaves out the system name, which the factory always sets to XML, and ends with
            // element or type, e.g. XmlDataType[ns:Order:element].
            return String.format("XmlDataType[%s:%s:%s]", getTypeSpace(), getTypeLocalName(),
                    (isElement() ? "element" : "type"));
        }

        @Override
        public boolean isElement() {
            return m_isElement;
        }
    }

    // -------------------------------------------------------------------------
    private static class PmObjectTypeSpecImpl extends PmTypeSpecAbstract<PmObjectSpace> implements PmObjectTypeSpec,
            Serializable {

        private static final long serialVersionUID = 1L;

        private final String m_behaviorClass;
        private final List<PmAttribute> m_attrs;
        /**
         * Already filtered by the factory, so it can be true only for the TASK space when the
         * six-argument factory is used.
         */
        private final boolean m_requiresXA;

        PmObjectTypeSpecImpl(String systemName, PmObjectSpace objectSpace, String typeName, String behaviorClass,
                List<PmAttribute> attrs, boolean requiresXA) {
            super(systemName, objectSpace, typeName);
            m_behaviorClass = behaviorClass;
            // Keeps a read-only view of the caller's list rather than a copy, so this spec cannot
            // change it, but later changes made through the caller's list still show here.
            m_attrs = Collections.unmodifiableList(attrs);
            m_requiresXA = requiresXA;
        }


        @Override
        public boolean requiresXA() {
            return m_requiresXA;
        }

        @Override
        public String getBehaviorClass() {
            return m_behaviorClass;
        }

        public List<PmAttribute> getAttributes() {
            return m_attrs;
        }

        @Override
        public String toString() {
            // Appends the behavior class. For example, ("sys", TASK, "T", "a.B") gives
            // ObjectType[sys:TASK:T - {class: a.B}], assuming the object space prints as its name.
            return String.format("ObjectType[%s:%s:%s - {class: %s}]",
                    getTypeSystemName(), getTypeSpace(), getTypeLocalName(), m_behaviorClass);
        }

    }

    // -------------------------------------------------------------------------
    private static abstract class PmTypeSpecAbstract<S> implements PmTypeSpec<S>, Serializable {

        private final String m_systemName;
        /**
         * Generic so data specs store a String namespace and object specs store a PmObjectSpace.
         */
        private final S m_typeSpace;
        private final String m_typeName;

        /**
         * Stores the values as given; all validation happens in the static factories before this
         * constructor runs.
         */
        PmTypeSpecAbstract(String systemName, S typeSpace, String typeName) {
            this.m_systemName = systemName;
            this.m_typeSpace = typeSpace;
            this.m_typeName = typeName;
        }

        @Override
        public String getTypeSystemName() {
            return m_systemName;
        }

        /**
         * Returns the same field as getTypeSpace but is not declared by PmTypeSpec.
         */
        public S getSpace() {
            return m_typeSpace;
        }

        @Override
        public S getTypeSpace() {
            return m_typeSpace;
        }

        @Override
        public String getTypeLocalName() {
            return m_typeName;
        }

    }

}
