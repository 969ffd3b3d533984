package com.tibco.pvm.infra.api.data;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;

/**
 * Static helpers that check a boxed value against a declared numeric type; the private constructor
 * keeps the class from being instantiated.
 */
public class IpmDataValidator
{

	private IpmDataValidator()
	{
	}


	/**
	 * Validate the given value - to - type.
	 * If value is null, this naturally won't throw any exception.
	 * <p>
	 * Throws a {@link PmValueValidationException} if the given value
	 * does not fit the given integral type or a narrower one.
	 * 
	 * @param dataType the expected type
	 * @param value the value to validate
	 * @throws PmValueValidationException
	 */
	static public void validateLong(final DataType dataType, final Object value) throws PmValueValidationException
	{
		if (value == null) {
			return;
		}

		boolean inSync = false;
		JavaDataTypes enumType = JavaDataTypes.toTypeEnum(dataType);

		// each type also accepts the narrower types below it
		switch (enumType) {
			// Cases fall through on a mismatch, so LONG accepts Long, Integer, Short and Byte,
			// while BYTE accepts only Byte.
			case LONG:
				// Exact class comparison, so a subclass instance would not match here, unlike the
				// instanceof checks in validateDouble.
				if (value.getClass() == Long.class) {
					inSync = true;
					break;
				}
			case INTEGER:
				if (value.getClass() == Integer.class) {
					inSync = true;
					break;
				}
			case SHORT:
				if (value.getClass() == Short.class) {
					inSync = true;
					break;
				}
			case BYTE:
				if (value.getClass() == Byte.class) {
					inSync = true;
				}
				break;
			// Any type outside the integral family leaves inSync false, so every non-null value is
			// rejected.
			default:
				break;
		}

		if (!inSync) {
			// The same error code is used for every mismatch, whatever the declared type.
			throw new PmValueValidationException(100299, null, null, dataType, value);
		}
	}


	/**
	 * Validate the given value - to - type.
	 * If value is null, this naturally won't throw any exception.
	 * <p>
	 * Throws a {@link PmValueValidationException} if the given value
	 * does not fit the given numeric type or a narrower one.
	 * 
	 * @param dataType the expected type
	 * @param value the value to validate
	 * @throws PmValueValidationException
	 */
	static public void validateDouble(final DataType dataType, final Object value) throws PmValueValidationException
	{
		if (value == null) {
			return;
		}

		boolean inSync;
		JavaDataTypes enumType = JavaDataTypes.toTypeEnum(dataType);

		// each type also accepts the narrower types below it
		switch (enumType) {
			// Fall-through widens the accepted set: DOUBLE accepts every boxed numeric type listed
			// below it, FLOAT accepts all but Double, and so on.
			case DOUBLE:
				if (value instanceof Double) {
					inSync = true;
					break;
				}
			case FLOAT:
				if (value instanceof Float) {
					inSync = true;
					break;
				}
			case LONG:
				if (value instanceof Long) {
					inSync = true;
					break;
				}
			case INTEGER:
				if (value instanceof Integer) {
					inSync = true;
					break;
				}
			case SHORT:
				if (value instanceof Short) {
					inSync = true;
					break;
				}
			case BYTE:
				if (value instanceof Byte) {
					inSync = true;
					break;
				}
			// Reached on the last mismatch or for an unknown type; it assigns false so that inSync
			// is definitely assigned on every path.
			default:
				inSync = false;
				break;
		}

		if (!inSync) {
			throw new PmValueValidationException(100299, null, null, dataType, value);
		}
	}
}
