/*
 * A unit of JDBC work that runners call with a connection and context, returning its result.
 */
package com.tibco.pvm.infra.util.db.block;

import com.tibco.pvm.api.session.PmContext;

import java.sql.Connection;
import java.sql.SQLException;

public interface IpmDbBlock<T> {
    T run(Connection connection, PmContext context) throws SQLException;
}
