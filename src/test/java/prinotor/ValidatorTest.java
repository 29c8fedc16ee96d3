/*
 * Tests drive a Prinotor bound to one end of a pair of serial endpoints created by
 * stubs/validator.sh, while the test reads and writes the other end as the device. Each test
 * starts the pair, opens the device end and runs startAccept on a background thread. find
 * accumulates received bytes in seen and consumes them up to a wanted frame, and stop tears
 * everything down, stopping right after an ACK if the loop is still running. Effects of note
 * events are checked through the local database, captured stdout and printed PDFs.
 */
package prinotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static prinotor.PrinotorTest.local;
import static prinotor.PrinotorTest.query;
import static prinotor.PrinotorTest.update;
import static prinotor.PrinotorTest.waitFor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import jssc.SerialPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The serial port work, through new Prinotor(port) on the program's end of the validator stand-in
 * (stubs/validator.sh); the test plays the device on the other end.
 */
public class ValidatorTest {
    /**
     * Frames the program is expected to send, parsed once from hex text.
     */
    static final int[] POLL = frame("02 03 06 33 DA 81"), ACK = frame("02 03 06 00 C2 82"),
            RESET = frame("02 03 06 30 41 B3"), ENABLE = frame("02 03 0C 34 FF FF FF 00 00 00 B5 C1");
    Process standIn;
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets fresh port objects
     * and a fresh loop thread.
     */
    SerialPort device = new SerialPort("target/validator");
    Prinotor prinotor = new Prinotor("target/ttyUSB0");
    /**
     * The loop runs on its own thread so the test can act as the device. An interrupt simply ends
     * the thread.
     */
    Thread loop = new Thread(() -> {
        try {
            prinotor.startAccept();
        } catch (InterruptedException e) {
        }
    });
    /**
     * Bytes read from the device end that find has not yet consumed. Because reads append here, a
     * frame split across two reads is still found.
     */
    List<Integer> seen = new ArrayList<>();

    static int[] frame(String... hex) {
        // frame("02 03", "06") joins to "02 03 06" and parses each token in base 16, giving {2, 3,
        // 6}.
        return Arrays.stream(String.join(" ", hex).split(" ")).mapToInt(b -> Integer.parseInt(b, 16)).toArray();
    }

    static int[] join(int[]... frames) {
        // Concatenates frames in order, so join(POLL, ACK) has 6 + 6 = 12 values.
        return Arrays.stream(frames).flatMapToInt(IntStream::of).toArray();
    }

    @Before
    public void start() throws Exception {
        standIn = new ProcessBuilder("stubs/validator.sh", "target/ttyUSB0", "target/validator").start();
        while (!new File("target/validator").exists()) Thread.sleep(20);
        device.openPort();
        // cashBoxIn is static and persists across tests, so it is set before every loop starts.
        Prinotor.cashBoxIn = true;
        loop.start();
    }

    @After
    public void stop() throws Exception {
        // A live loop is stopped right after an ACK, as stopAfterAck explains. A loop that already
        // ended, as in deviceCommandsAreFramed, only needs stop.
        if (loop.isAlive()) stopAfterAck();
        else prinotor.stop();
        loop.join(2000);
        device.closePort();
        // The script goes last, after both port users are done. waitFor lets it exit before the
        // next test recreates the endpoints.
        standIn.destroy();
        standIn.waitFor();
    }

    /** Reads the device's end until the frame has come; it and all before it are consumed. */
    boolean find(int[] frame, long millis) throws Exception {
        List<Integer> wanted = Arrays.stream(frame).boxed().toList();
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(10)) {
            // The null check covers reads that bring nothing new.
            int[] got = device.readIntArray();
            if (got != null) for (int b : got) seen.add(b);
            int at = Collections.indexOfSubList(seen, wanted);
            if (at >= 0) {
                // Removes the match and everything before it, so a later find cannot match the
                // same bytes again. Bytes after the match stay for the next search.
                seen.subList(0, at + frame.length).clear();
                return true;
            }
            // The deadline is checked only after a read and a search, so even millis of zero gets
            // one attempt.
            if (System.currentTimeMillis() > end) return false;
        }
    }

    /**
     * Stops right after a fresh ACK, while the loop sleeps before it reads isLoop again: stopped
     * in the middle of a pass, the loop writes to the closed port and startAccept ends the process.
     */
    boolean stopAfterAck() throws Exception {
        // Discards pending and buffered bytes, so the ACK found next was sent after this call.
        device.readIntArray();
        seen.clear();
        assertTrue(find(ACK, 2000));
        return prinotor.stop();
    }

    /** Clears shift n's notes and shift rows and makes it the current shift. */
    static String shift(int n) throws Exception {
        // 42 becomes "00000042", the eight-digit text used in cashin and shift, while counter
        // holds the plain number.
        String shift = String.format("%08d", n);
        update(local, "delete from cashin where shift=?", shift);
        update(local, "delete from shift where shift=?", shift);
        update(local, "update counter set count=? where field='shift'", n);
        return shift;
    }

    @Test
    public void acceptingEnablesBillTypesThenPollsAndAcks() throws Exception {
        // ENABLE has 12 values, then two poll-and-ack rounds of 12 each: 12 + 24 = 36 values
        // within three seconds.
        assertArrayEquals(join(ENABLE, POLL, ACK, POLL, ACK), device.readIntArray(36, 3000));
    }

    @Test
    public void noteIsRecordedWithItsDenominationAndShift() throws Exception {
        String shift = shift(42);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Seven note events arrive in two writes with a pause between them, so the program
            // must handle events split across separate reads.
            device.writeIntArray(frame("81 00 81 01 81 02 81"));
            Thread.sleep(300);
            device.writeIntArray(frame("03 81 04 81 05 81 06"));
            waitFor("7", local, "select count(*) from cashin where shift=?", shift);
        } finally {
            // stdout is restored in finally, so a failed wait does not leave later output
            // captured.
            System.setOut(out);
        }
        // Ordered by denom, the seven rows from the last minute must read 1 to 100. The printed RM
        // lines must follow the order in which the events were sent.
        assertEquals("1,2,5,10,20,50,100", query(local,
                "select denom from cashin where shift=? and datetime > now() - interval 1 minute order by denom", "00000042"));
        assertTrue(printed.toString(), printed.toString().contains("RM1\nRM2\nRM5\nRM10\nRM20\nRM50\nRM100\n"));
    }

    @Test
    public void cashBoxBackEnablesBillTypesOnce() throws Exception {
        shift(45);
        assertTrue(find(ENABLE, 3000));
        // 42 followed by 19 must produce one more ENABLE. A lone 19 afterwards must produce none
        // within a second.
        device.writeIntArray(frame("42 19"));
        assertTrue(find(ENABLE, 3000));
        device.writeIntArray(frame("19"));
        assertFalse(find(ENABLE, 1000));
    }

    @Test
    public void resetFollowsOnlyAPowerUp() throws Exception {
        // A lone 43 must not cause a RESET. Only 10 followed by 43 does, and ENABLE is expected
        // after that reset.
        device.writeIntArray(frame("43"));
        assertFalse(find(RESET, 1000));
        device.writeIntArray(frame("10 43"));
        assertTrue(find(RESET, 3000));
        assertTrue(find(ENABLE, 3000));
    }

    @Test
    public void deviceCommandsAreFramed() throws Exception {
        assertTrue(find(POLL, 3000));
        // The loop is stopped and joined, and leftover bytes are drained, so only the direct send
        // calls below write to the port.
        prinotor.stopPolling();
        loop.join(2000);
        device.readIntArray();
        prinotor.sendReset();
        prinotor.sendStatus();
        prinotor.sendIdent();
        prinotor.sendStack();
        prinotor.sendReturn();
        prinotor.sendSecurity(0x7F);
        prinotor.sendNsc();
        prinotor.sendAsc();
        prinotor.sendPoll();
        prinotor.sendPoll2();
        // One frame per call, in call order. sendAsc and sendPoll2 are both expected to produce
        // the ACK frame, and sendSecurity(0x7F) carries 7F in its payload.
        int[] expected = join(RESET, frame("02 03 06 31 C8 A2", "02 03 06 37 FE C7", "02 03 06 35 EC E4",
                "02 03 06 36 77 D6", "02 03 09 32 00 00 7F 56 94", "02 03 06 FF BA 8D"), ACK, POLL, ACK);
        assertArrayEquals(expected, device.readIntArray(expected.length, 3000));
    }

    @Test
    public void stopEndsTheLoopAndClosesThePort() throws Exception {
        assertTrue(stopAfterAck());
        loop.join(2000);
        assertFalse(loop.isAlive());
        // stop returns true the first time and false once the loop is already stopped.
        assertFalse(prinotor.stop());
    }

    @Test
    public void removingTheCashBoxClosesOnlyAShiftWithNotes() throws Exception {
        PrinotorTest.storeSerial("00000000cafe0043");
        // shift(44) runs first so the next shift starts empty. shift(43) runs last, leaving 43 as
        // the current shift.
        String next = shift(44), shift = shift(43);
        File printed = new File(System.getProperty("user.home"), "PDF");
        // The PDF count taken before the notes lets the loop below spot the newly printed file.
        int pdfs = printed.exists() ? printed.list().length : 0;
        device.writeIntArray(frame("81 03 81 03 81 05"));
        waitFor("3", local, "select count(*) from cashin where shift=?", shift);
        // With notes in shift 43, this must advance the counter to 44 and add one shift row for
        // 43.
        device.writeIntArray(frame("42"));
        waitFor("44", local, "select count from counter where field='shift'");
        assertEquals("1", query(local, "select count(*) from shift where shift=?", shift));
        String summary = "";
        // Polls for up to 30 seconds. The newest PDF by modification time is converted to text
        // with all whitespace removed, so the pattern below matches without spacing.
        for (int i = 0; i < 300 && !summary.contains("Total"); i++) {
            Thread.sleep(100);
            File[] files = printed.listFiles();
            if (files == null || files.length == pdfs) continue;
            File pdf = Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).get();
            Process text = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start();
            summary = new String(text.getInputStream().readAllBytes()).replaceAll("\\s", "");
        }
        assertTrue(summary, summary.matches("DonationsummaryShift:00000043Serial:00000000cafe0043Date:\\d{4}.\\d\\d.\\d\\d\\d\\d:\\d\\d:\\d\\d"
                + "DenominationCountAmountRM102RM20RM501RM50TotalRM70"));

        // Shift 44 has no notes, so 19 then 42 must leave the counter at 44, add no shift row and
        // print no further PDF.
        device.writeIntArray(frame("19 42"));
        Thread.sleep(2000);
        assertEquals("44", query(local, "select count from counter where field='shift'"));
        assertEquals("0", query(local, "select count(*) from shift where shift=?", next));
        assertEquals(pdfs + 1, printed.list().length);
    }
}
