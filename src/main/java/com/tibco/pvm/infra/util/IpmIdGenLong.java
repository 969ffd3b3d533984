/*
 * Supplies long ids; the connection-taking overload returns zero unless overridden.
 */
package com.tibco.pvm.infra.util;

import java.sql.Connection;

public interface IpmIdGenLong {
	long nextId();

	public default long nextId(Connection conn) {
		return 0;
	}
}
