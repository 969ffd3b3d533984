package com.tibco.pvm.api.util.attr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.session.PmContext;

import java.io.Serializable;

/**
 * <p>
 * Static factory for creating attribute defitions.
 * </p>
 * 
 * @ingroup AttrSupport
 */
public class PmAttributeFactory {
	// Cannot create.
	private PmAttributeFactory() {
	}

	/**
	 * <p>
	 * Creates an attribute definition with the given name, Expr type, and value.
	 * </p>
	 * 
	 * @param name
	 *            The attribute name. May not be null or empty.
	 * @param valueType
	 *            The attribute DataType. May not be null.
	 * @param anInit
	 *            The initial value. May be null.
	 * @return An attribute definition.
	 */
	public static PmAttribute newAttributeDef(String name, DataType valueType, Object anInit) {
		validate(name, valueType);

		// Null details are stored as PmAttrDetail.NONE (0), and traits stay null.
		return new PmAttributeImpl(name, valueType, anInit, null, null);
	}

	/**
	 * <p>
	 * Create an attribute definition with the given name, Expr type, value,
	 * details and traits.
	 * </p>
	 * 
	 * @param name
	 *            The attribute name. May not be null or empty.
	 * @param valueType
	 *            The attribute DataType. May not be null.
	 * @param anInit
	 *            The initial value. May be null.
	 * @param details
	 *            The details. May be null, in which case no details are set.
	 * 
	 * @param traits
	 *            The traits for the attribute.
	 * @return An attribute definition.
	 */
	public static PmAttribute newAttributeDef(String name, DataType valueType, Object anInit, Short details, Short traits) {
		validate(name, valueType);

		return new PmAttributeImpl(name, valueType, anInit, details, traits);
	}

	public static PmCompoundAttr newCompoundAttrDef(String name, DataType type, DataType subType,
			Object anInit, Short details, Short traits) {
		validate(name, type);
		// Checked after validate(), so a null name or type is reported before a null subtype.
		if (subType == null) {
			throw new NullPointerException("Attribute subType cannot be null");
		}
		// Only the type system names are compared. The subtype may be any type from the same
		// system.
		if (!type.getTypeSystemName().equals(subType.getTypeSystemName())) {
			throw new IllegalArgumentException("DataType and SubType must belong to the same Data System");
		}

		return new PmCompoundAttrImpl(name, type, subType, anInit, details, traits);
	}

	// Validate common args.
	private static void validate(String name, DataType valueType) {
		// Check name.

		if (name == null)
			throw new NullPointerException("Name cannot be null");

		// Whitespace-only names are rejected as well, so "  " fails like "".
		if (name.trim().isEmpty())
			throw new IllegalArgumentException("Name cannot be an empty string");

		// Check value type.
		if (valueType == null)
			throw new NullPointerException("Attribute DataType cannot be null");
	}

	// Simple immutable implementation.
	private static class PmAttributeImpl implements PmAttribute, Serializable {
		private static final long serialVersionUID = 1L;
		final String m_name;
		final DataType m_dataType;
		/**
		 * This is the same reference that was passed in. A mutable initial value can still change
		 * after construction.
		 */
		final Object m_value;
		private final short m_details;
		/**
		 * Traits stay boxed because null means no traits were given.
		 */
		private final Short m_traits;

		private PmAttributeImpl(String name, DataType valueType, Object anInit, Short details, Short traits) {
			m_name = name;
			m_dataType = valueType;
			m_value = anInit;
			// Unboxed here so that getDetails() can return a primitive. A null argument never
			// reaches the caller as null.
			m_details = details == null ? PmAttrDetail.NONE : details.shortValue();
			m_traits = traits;
		}

		public String getName() {
			return m_name;
		}

		public DataType getDataType() {
			return m_dataType;
		}

		public DataType getValueType() {
			return m_dataType;
		}

		public Object getValue() {
			return m_value;
		}

		public short getDetails() {
			return m_details;
		}

		public Short getTraits() {
			return m_traits;
		}

		public Object getRawValue(PmContext context) {
			// A definition has no context-dependent evaluation, so the raw value is the stored
			// value and the context is ignored.
			return m_value;
		}

		@Override
		public String toString() {
			return String.format("AttrDef[%s, %s, %s]", m_name, m_dataType, m_value);
		}
	}

	/**
	 * Inherits validation-free storage. The factory checks the type and subtype before
	 * construction.
	 */
	private static class PmCompoundAttrImpl extends PmAttributeImpl implements PmCompoundAttr {
		private static final long serialVersionUID = 1L;
		private final DataType m_subType;

		private PmCompoundAttrImpl(String name, DataType type, DataType subType, Object anInit, Short details, Short traits) {
			super(name, type, anInit, details, traits);

			m_subType = subType;
		}

		public DataType getSubType() {
			return m_subType;
		}

		@Override
		public String toString() {
			// Prints the same fields as the base class. The subtype is not printed.
			return String.format("CompoundAttrDef[%s, %s, %s]", m_name, m_dataType, m_value);
		}
	}
}
