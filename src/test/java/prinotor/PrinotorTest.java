/*
 * Integration tests run the program against live local and central databases. The helpers bind
 * positional values, run statements, and flatten a query's first column into comma-joined text,
 * and waitFor polls such a query until it matches. Tests share the two static connections and
 * rewrite parameter rows, so each test first stores the serial or central settings it needs. One
 * test stops the process whose command line matches TCP-LISTEN:80 and later starts
 * stubs/central-server.sh again.
 */
package prinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/**
 * The start, the heartbeat and the central settings, on the local and central databases that
 * setup.sh loads.
 */
public class PrinotorTest {
    /**
     * Both connections open once, when the class loads, and stay open for every test.
     * ValidatorTest imports local and these helpers, so they are shared across both classes.
     */
    static Connection local = new DataCom().getConnection();
    static Connection central = new DataComF().getConnection();

    static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        // JDBC parameter indexes start at 1, so values[0] binds the first placeholder.
        for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
        return ps;
    }

    static void update(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, values)) {
            ps.executeUpdate();
        }
    }

    /** The first column of every row, joined with commas; null when there is no row. */
    static String query(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, values)) {
            ResultSet rs = ps.executeQuery();
            String result = null;
            while (rs.next()) result = (result == null ? "" : result + ",") + rs.getString(1);
            return result;
        }
    }

    /** Waits up to ten seconds for the query to give the expected text. */
    static void waitFor(String expected, Connection c, String sql, Object... values) throws Exception {
        String got = null;
        // 100 tries with 100 ms sleeps come to about ten seconds. The assignment inside the
        // condition keeps the last result, so the assertion reports what was actually seen.
        for (int i = 0; i < 100 && !expected.equals(got = query(c, sql, values)); i++) Thread.sleep(100);
        assertEquals(expected, got);
    }

    static String storeSerial(String serial) throws SQLException {
        // Deleting first leaves the new value as the only row with field 'serial'.
        update(local, "delete from parameter where field='serial'");
        update(local, "insert into parameter (field,value) values ('serial',?)", serial);
        return serial;
    }

    @Test
    public void startWithAnotherSerialPrintsNotMatch() throws Exception {
        storeSerial("00000000a1b2c3d4");
        // Runs the main class in a separate JVM with the same classpath and merges stderr into
        // stdout, so the expected text is found whichever stream prints it.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "prinotor.Prinotor").redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        assertTrue(out, out.contains("Not match"));
    }

    @Test
    public void heartbeatIsWrittenOnlyWhenTheHostAnswers() throws Exception {
        // A hex serial from nanoTime is unlikely to match earlier rows, so the one-minute count
        // starts from zero for this id.
        String serial = storeSerial(Long.toHexString(System.nanoTime()));
        String count = "select count(*) from log_heartbeat where id_tabung=? and heartbeat_at > now() - interval 1 minute";
        Prinotor.heartbeat();
        assertEquals("1", query(central, count, serial));
        // Kills the listener, then waits until it is gone, so the second heartbeat finds no host.
        // The count staying at 1 shows that nothing was written.
        new ProcessBuilder("pkill", "-f", "TCP-LISTEN:80").start().waitFor();
        new ProcessBuilder("pidwait", "-f", "TCP-LISTEN:80").start().waitFor();
        try {
            Prinotor.heartbeat();
        } finally {
            // Restarted in finally, so later tests have the host even if heartbeat throws. setsid
            // puts the script in its own session.
            new ProcessBuilder("setsid", "stubs/central-server.sh").start();
        }
        assertEquals("1", query(central, count, serial));
    }

    @Test
    public void centralSettingsAreTheLastParameterRowOrNull() throws Exception {
        update(local, "delete from parameter where field in ('host','port','db','username','password')");
        // Field and value pairs. host appears twice and the later row, central.host, is expected
        // to win. password has no row and must read back as null.
        String[] rows = {"host", "old", "host", "central.host", "port", "3307", "db", "central", "username", "box"};
        for (int i = 0; i < rows.length; i += 2)
            update(local, "insert into parameter (field,value) values (?,?)", rows[i], rows[i + 1]);
        DataComF dcf = new DataComF();
        // The connection count before the getters is compared later with <=, which shows the
        // getters leave no extra connections open on the local server.
        String open = query(local, "select count(*) from information_schema.processlist");
        assertEquals("central.host", dcf.gethost());
        assertEquals("3307", dcf.getport());
        assertEquals("central", dcf.getdb());
        assertEquals("box", dcf.getusername());
        assertNull(dcf.getpassword());
        waitFor("1", local, "select count(*) <= ? from information_schema.processlist", open);
        DataCom dc = new DataCom();
        // Removes the host rows this test added. After close, the same DataCom's connection must
        // report closed.
        dc.insertUpdateData("delete from parameter where field='host'");
        dc.close();
        assertTrue(dc.getConnection().isClosed());
    }
}
