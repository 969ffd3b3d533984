/*
 * Checks that ImDbJdbcBlockRunnerImpl retries a block that throws SQLException, against an
 * in-memory HSQLDB data source, while an in-memory engine runs. The one test shares an attempt
 * counter across two run calls, so each call must get its own retry rather than one retry for the
 * runner as a whole.
 */
package com.tibco.pvm.im.db.util.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.system.PvmSystem;

import example.PvmExample;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.Test;

class ImDbJdbcBlockRunnerImplTest {

    @Test
    void eachFailedBlockOnAThreadGetsItsRetry() {
        PvmSystem system = PvmExample.newSystem("INMEM");
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        try {
            JDBCDataSource dataSource = new JDBCDataSource();
            dataSource.setUrl("jdbc:hsqldb:mem:blockRunner");
            dataSource.setUser("SA");
            ImDbJdbcBlockRunnerImpl runner = new ImDbJdbcBlockRunnerImpl(dataSource, new ImDbJdbcErrorHandler());
            AtomicInteger attempts = new AtomicInteger();
            // each block fails once and succeeds when run again
            ImDbJdbcRunnable<Integer> failsOnce = (con, context) -> {
                if (attempts.incrementAndGet() % 2 == 1) {
                    throw new SQLException("first attempt");
                }
                return attempts.get();
            };
            // Traced: the first run sees attempt 1 (odd, throws), retries and returns 2; the
            // second run sees 3 (throws), retries and returns 4.
            assertEquals(2, runner.run(ctx, failsOnce));
            assertEquals(4, runner.run(ctx, failsOnce));
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }
}
