/*
 * Reads an SQL script from the class loader into a list of statement strings, then runs them in
 * order through one Statement on one connection taken from the data source. When the connection is
 * not in auto-commit mode, it commits once after the last statement. readStatements does all the
 * parsing before any connection is opened, so a script that is missing or cannot be read fails
 * without touching the database. addStatement takes the buffered text at each delimiter, and once
 * more after the last line, then empties the buffer for the next statement.
 */
package com.tibco.pvm.infra.util.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an SQL script, loaded as a class loader resource, statement by statement on one connection.
 */
public class IpmDbScriptUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(IpmDbScriptUtil.class);

    /**
     * Statements end with a ';' at the end of a line.
     */
    private static final String DEFAULT_DELIMITER = ";";

    private IpmDbScriptUtil() {
    }

    public static void executeSqlScript(ClassLoader loader, DataSource dataSource, String scriptResource,
            boolean continueOnError) {
        executeSqlScript(loader, dataSource, scriptResource, DEFAULT_DELIMITER, continueOnError);
    }

    /**
     * A delimiter made of letters (e.g. "go") must stand alone on its line, in any case; any other
     * delimiter ends the statement at the end of a line. Lines starting with "--" are skipped.
     * With continueOnError a failing statement is logged and the next one runs; otherwise the
     * first failure ends the script with a RuntimeException.
     */
    public static void executeSqlScript(ClassLoader loader, DataSource dataSource, String scriptResource,
            String delimiter, boolean continueOnError) {
        List<String> statements = readStatements(loader, scriptResource, delimiter);
        LOGGER.debug(String.format("Executing %s statements of SQL script[%s]", statements.size(), scriptResource));

        Connection connection = null;
        Statement statement = null;
        try {
            // The one connection and Statement serve every statement, so with auto-commit off the
            // whole script shares one transaction, committed only at the end.
            connection = dataSource.getConnection();
            statement = connection.createStatement();
            for (String sql : statements) {
                try {
                    statement.execute(sql);
                } catch (SQLException e) {
                    // Rethrowing jumps past the commit below into the outer catch, which wraps the
                    // failure in a RuntimeException naming the script.
                    if (!continueOnError)
                        throw e;
                    // The failing SQL and the driver's message are logged, and the loop goes on
                    // with the next statement.
                    LOGGER.warn(String.format("Failed to execute statement of SQL script[%s]: %s; %s",
                            scriptResource, sql, e.getMessage()));
                }
            }
            // In auto-commit mode the driver has already committed each statement, and JDBC throws
            // SQLException when commit is called in that mode, so the explicit commit is made only
            // otherwise.
            if (!connection.getAutoCommit())
                connection.commit();
        } catch (SQLException e) {
            throw new RuntimeException(String.format("Unable to execute SQL script[%s]", scriptResource), e);
        } finally {
            // Close failures are swallowed so they neither replace an exception already thrown nor
            // fail a script that ran.
            if (statement != null) {
                try { statement.close(); } catch (Exception ignore) { }
            }
            if (connection != null) {
                try { connection.close(); } catch (Exception ignore) { }
            }
        }
    }

    private static List<String> readStatements(ClassLoader loader, String scriptResource, String delimiter) {
        // getResourceAsStream returns null for a resource the loader cannot find, which is
        // reported here instead of as a NullPointerException later.
        InputStream in = loader.getResourceAsStream(scriptResource);
        if (in == null)
            throw new RuntimeException(String.format("SQL script[%s] not found", scriptResource));

        // Only the first character picks the mode: "go" is a word delimiter, ";" is not; an empty
        // delimiter throws StringIndexOutOfBoundsException here.
        boolean wordDelimiter = Character.isLetter(delimiter.charAt(0));
        List<String> statements = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // A line is skipped only when "--" starts the trimmed line; SQL followed by a
                // trailing "-- note" stays in the statement text.
                if (trimmed.isEmpty() || trimmed.startsWith("--"))
                    continue;
                boolean end;
                if (wordDelimiter) {
                    // With "go", a line reading "GO" ends the statement and adds no text, while
                    // "select 1 go" is kept as ordinary text and ends nothing.
                    end = trimmed.equalsIgnoreCase(delimiter);
                    if (end)
                        trimmed = "";
                } else {
                    // For ";", the line "insert into t values (1);" ends the statement and
                    // contributes "insert into t values (1)"; a ';' inside a line does not split.
                    end = trimmed.endsWith(delimiter);
                    if (end)
                        trimmed = trimmed.substring(0, trimmed.length() - delimiter.length()).trim();
                }
                // Lines are trimmed and joined with '\n', so indentation is lost but multi-line
                // statements keep their line breaks.
                if (!trimmed.isEmpty())
                    current.append(trimmed).append('\n');
                if (end)
                    addStatement(statements, current);
            }
            // A last statement without a delimiter still runs.
            addStatement(statements, current);
        } catch (IOException e) {
            throw new RuntimeException(String.format("Unable to read SQL script[%s]", scriptResource), e);
        } finally {
            // Closing the resource stream is enough; the reader wrapping it holds nothing else to
            // release.
            try { in.close(); } catch (IOException ignore) { }
        }
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        // Trimming drops the last '\n'; an empty buffer, as with two delimiter lines in a row,
        // adds no statement.
        String sql = current.toString().trim();
        if (!sql.isEmpty())
            statements.add(sql);
        current.setLength(0);
    }
}
