/*
 * Checks the simulation distribution-fitting services against reporting tables loaded once with
 * fixed rows. The tests cover pushing those rows into the simulation tables, counting instances
 * per model version, and fitting instance quantity, inter-arrival time, step duration and
 * transition outcomes. Setup truncates every table it uses, inserts over the Simulation
 * connection, then calls pushSimTables. All tests share that data, and the one extra instance
 * added later lies outside the fit window.
 */
package wm.designer.sim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wm.Host.get;
import static wm.Host.invoke;
import static wm.Host.string;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServiceException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reporting data: model ProcS version 1 (30 instances 53 minutes apart from 2026-11-02T00:17:23.456Z,
 *  each with step S1 of 60 to 120 s, leaving S1 for S2 and S3, S2, S3 in turn) and version 2 (3 instances). */
class FitDistributionTest {
    private static final String FIT = "wm.designer.sim.fitDistribution:";
    /**
     * The fit window used by fit covers every day row and instance inserted in setup.
     */
    private static final long START = Instant.parse("2026-10-25T00:00:00Z").toEpochMilli();
    private static final long END = Instant.parse("2026-11-10T00:00:00Z").toEpochMilli();

    @BeforeAll
    static void pushReportingData() throws Exception {
        List<String> sql = new ArrayList<>(List.of(
            "TRUNCATE WMRPT_MODEL_DIM, WMRPT_DATE_DIM, WMRPT_MODEL_DAY, WMRPT_STEP_DIM, WMRPT_TRANSITION_DIM, WMRPT_INST_ACCUM,"
                + " WMRPT_STEP_ACCUM, WMRPT_TRANSITION_ACCUM, WMSIM_INST_ACCUM, WMSIM_STEP_ACCUM, WMSIM_TRANSITION_ACCUM",
            "INSERT INTO WMRPT_MODEL_DIM VALUES (1, 'ProcS', '1'), (2, 'ProcS', '2')",
            "INSERT INTO WMRPT_STEP_DIM VALUES (10, 1, 'S1')",
            "INSERT INTO WMRPT_TRANSITION_DIM VALUES (20, 1, 'S1', 'S2'), (21, 1, 'S1', 'S3')"));
        // Daily starts for days 1 to 5 have mean 30/5 = 6 and sample standard deviation sqrt(10/4)
        // = 1.581, the Normal expected by the quantity test.
        int[] quantities = {5, 7, 6, 8, 4};
        for (int day = 1; day <= 5; day++) {
            sql.add("INSERT INTO WMRPT_DATE_DIM VALUES (" + day + ", " + Instant.parse("2026-11-0" + day + "T00:00:00Z").toEpochMilli() + ")");
            sql.add("INSERT INTO WMRPT_MODEL_DAY VALUES (1, " + day + ", " + quantities[day - 1] + ")");
        }
        long first = Instant.parse("2026-11-02T00:17:23.456Z").toEpochMilli();
        for (int k = 0; k < 30; k++) {
            // Instances start 53 minutes apart; the first records a gap of 0 and every later one
            // 53 minutes, giving Uniform(0, 53) in minutes and (0, 3180) in seconds.
            long t = first + k * 53 * 60_000L;
            String id = String.format("'I%02d'", k);
            sql.add("INSERT INTO WMRPT_INST_ACCUM VALUES (" + id + ", 1, 1, " + (k == 0 ? 0 : 53 * 60_000L) + ", 1, 1, " + t + ")");
            // The S1 duration is 60 + 10 * (k % 7) seconds, cycling from 60 to 120, so the step
            // fits Uniform(1, 2) in minutes or (6e4, 1.2e5) in milliseconds.
            sql.add("INSERT INTO WMRPT_STEP_ACCUM VALUES (" + id + ", 1, " + id + ", 1, 1, 10, 1, 1, 1, 1, " + (t + 1000) + ", " + (60 + 10 * (k % 7)) + ")");
            // k % 3 picks the outgoing transitions: 0 takes S2 and S3, 1 only S2, 2 only S3. That
            // gives 20 rows for each target, 40 in all, and per-instance lists starting [S2, S3],
            // [S2], [S3].
            if (k % 3 != 2) sql.add("INSERT INTO WMRPT_TRANSITION_ACCUM VALUES (20, 1, " + id + ", 1, 1, 1, 1, " + (t + 61_000) + ")");
            if (k % 3 != 1) sql.add("INSERT INTO WMRPT_TRANSITION_ACCUM VALUES (21, 1, " + id + ", 1, 1, 1, 1, " + (t + 62_000) + ")");
        }
        // Three instances of model version 2, one hour apart, which count in the version totals
        // but have no steps or transitions.
        for (int k = 0; k < 3; k++)
            sql.add("INSERT INTO WMRPT_INST_ACCUM VALUES ('J" + k + "', 1, 2, 3600000, 1, 1, " + (first + 5 * 3_600_000L + k * 3_600_000L) + ")");
        try (Connection c = JDBCConnectionManager.getConnection("Simulation"); Statement s = c.createStatement()) {
            for (String statement : sql) s.execute(statement);
        }
        invoke(FIT + "pushSimTables");
    }

    private static long count(String sql) throws Exception {
        try (Connection c = JDBCConnectionManager.getConnection("Simulation"); ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Puts the model, version 1 and the fit window before any extra inputs. It reads
     * transitionDistribution for the transition service and distributionList for every other
     * service.
     */
    @SuppressWarnings("unchecked")
    private static List<String> fit(String service, Object... more) throws Exception {
        Object[] in = {"modelId", "ProcS", "modelVersion", "1", "startDate", START, "endDate", END};
        Object[] all = new Object[in.length + more.length];
        System.arraycopy(in, 0, all, 0, in.length);
        System.arraycopy(more, 0, all, in.length, more.length);
        return (List<String>) get(invoke(FIT + service, all), service.startsWith("getTransitionDistributions") ? "transitionDistribution" : "distributionList");
    }

    @Test
    void connectionIsUpAfterStartup() throws Exception {
        assertEquals("true", string(invoke(FIT + "isConnectionUp"), "connectionState"));
        // After shutdown a fit call must throw; finally re-runs init so the other tests sharing
        // the service still get a connection.
        invoke(FIT + "shutdown");
        try {
            assertThrows(ServiceException.class, () -> fit("getInstanceQuantity"));
        } finally {
            invoke(FIT + "init");
        }
    }

    @Test
    void pushCopiesEveryInstanceWithItsStepsAndTransitionsExactlyOnce() throws Exception {
        // The 30 version-1 and 3 version-2 instances are each copied once, and a second push
        // leaves the count at 33.
        assertEquals(33, count("SELECT COUNT(*) FROM WMSIM_INST_ACCUM"));
        assertEquals(33, count("SELECT COUNT(DISTINCT INST_ID) FROM WMSIM_INST_ACCUM"));
        assertEquals(30, count("SELECT COUNT(*) FROM WMSIM_STEP_ACCUM"));
        assertEquals(40, count("SELECT COUNT(*) FROM WMSIM_TRANSITION_ACCUM"));
        invoke(FIT + "pushSimTables");
        assertEquals(33, count("SELECT COUNT(*) FROM WMSIM_INST_ACCUM"));

        // The push window runs from 10 hours before to 14 hours after the new instance, and
        // exactly one instance, step and transition are added.
        long edge = Instant.parse("2026-11-20T10:00:00Z").toEpochMilli();
        try (Connection c = JDBCConnectionManager.getConnection("Simulation"); Statement s = c.createStatement()) {
            s.execute("INSERT INTO WMRPT_INST_ACCUM VALUES ('E1', 1, 1, 0, 1, 1, " + edge + ")");
            s.execute("INSERT INTO WMRPT_STEP_ACCUM VALUES ('E1', 1, 'E1', 1, 1, 10, 1, 1, 1, 1, " + (edge + 1000) + ", 60)");
            s.execute("INSERT INTO WMRPT_TRANSITION_ACCUM VALUES (20, 1, 'E1', 1, 1, 1, 1, " + (edge + 61_000) + ")");
        }
        invoke(FIT + "pushSimInstAccum", "startDate", edge - 36_000_000L, "endDate", edge + 50_400_000L);
        assertEquals(34, count("SELECT COUNT(*) FROM WMSIM_INST_ACCUM"));
        assertEquals(31, count("SELECT COUNT(*) FROM WMSIM_STEP_ACCUM"));
        assertEquals(41, count("SELECT COUNT(*) FROM WMSIM_TRANSITION_ACCUM"));
    }

    @Test
    void modelVersionsCountTheInstancesOfEachVersion() throws Exception {
        // Instance counts come back as Long values keyed by model version string.
        assertEquals(Map.of("1", 30L, "2", 3L), get(invoke(FIT + "getModelVersions", "modelId", "ProcS", "startDate", START, "endDate", END), "modelVersions"));
    }

    @Test
    void instanceQuantityFitsTheDailyStarts() throws Exception {
        assertTrue(fit("getInstanceQuantity").contains("Normal(6.000, 1.581)"));
    }

    @Test
    void instanceFrequencyAndStepDurationAreGivenInTheTimeUnit() throws Exception {
        assertTrue(fit("getInstanceFrequency", "timeUnit", 2).contains("Uniform(0.000, 53.00)"));
        assertTrue(fit("getInstanceFrequency", "timeUnit", 1).contains("Uniform(0.000, 3180)"));
        assertTrue(fit("getStepDuration", "stepId", "S1", "timeUnit", 2).contains("Uniform(1.000, 2.000)"));
        assertTrue(fit("getStepDuration", "stepId", "S1", "timeUnit", 0).contains("Uniform(6.000e+04, 1.200e+05)"));
    }

    @Test
    void transitionsAreListedPerInstanceAndTabulatedByCombination() throws Exception {
        List<String> perInstance = fit("getTransitionDistributions", "stepId", "S1");
        assertEquals(30, perInstance.size());
        // Per-instance lists keep instance order, so the first three follow k % 3 = 0, 1, 2.
        assertEquals(List.of(List.of("S2", "S3"), List.of("S2"), List.of("S3")), perInstance.subList(0, 3));

        // Rows hold a cumulative probability and a combination index; the three combinations each
        // occur in 10 of the 30 instances, giving 1/3, 2/3 and 1.
        double[][] table = (double[][]) get(invoke(FIT + "getTransitionTabularDistribution", "modelId", "ProcS", "modelVersion", "1",
            "stepId", "S1", "startDate", START, "endDate", END), "tabularDistribution");
        assertEquals(3, table.length);
        assertArrayEquals(new double[] {1 / 3.0, 1}, table[0], 1e-9);
        assertArrayEquals(new double[] {2 / 3.0, 2}, table[1], 1e-9);
        assertArrayEquals(new double[] {1, 3}, table[2], 1e-9);
    }
}
