/*
 * Drives a device on a serial port and records the notes it reports in the database. main compares
 * the serial read from /proc/cpuinfo with the one stored in the parameter table, then opens
 * /dev/ttyUSB0, sends the enable command and loops sending two poll packets, with a heartbeat
 * about once a minute. PortReader handles replies on the serial event thread: it turns byte codes
 * into cashin rows, closes and prints a shift when byte 66 arrives, and re-enables or resets the
 * device. Both threads share the static dc, and the counter from getShift ties cashin rows, shift
 * rows and the report together.
 */
package prinotor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.print.JRPrinterAWT;

public class Prinotor {
    /**
     * This is the reflected CRC-16 polynomial that getCrc16 XORs in after each right shift; the
     * CRC register starts at 0.
     */
    private final int POLYNOMIAL = 0x8408;
    /**
     * Milliseconds slept after every packet, so one pass of the polling loop takes at least 300
     * ms.
     */
    private final int DELAY = 150;
    /**
     * It is volatile so that stopPolling, called from another thread, ends the loop in
     * startPollingLoop.
     */
    private volatile boolean isLoop = false;
    private SerialPort serialPort;
    /**
     * PortReader reads and writes it on the serial event thread; it starts true, so the first byte
     * 66 counts.
     */
    static boolean cashBoxIn = true;
    /**
     * It is created once at class load and shared by every static query here and by the inserts in
     * PortReader.
     */
    static DataCom dc=new DataCom();
    static DataComF dcf=new DataComF();
    /**
     * It is set at class load, so the first heartbeat comes about 60 seconds after start.
     */
    static LocalDateTime lastHeartbeat = LocalDateTime.now();
    static Integer min = 0;

    public static void main(String[] args) throws Exception {
        String s;
        // Stderr is merged into the output, so any error text is scanned too.
        ProcessBuilder pb = new ProcessBuilder("sudo", "cat", "/proc/cpuinfo");
        pb.redirectErrorStream(true);
        Process process = pb.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String serial=null;
        while((s = in.readLine()) != null){
            // This keeps the last 16 characters of the last line that contains Serial; if there is
            // no such line, serial stays null and the check below fails.
            if(s.contains("Serial"))
                serial=s.substring(s.length()-16,s.length());
        }
        // The program goes on only when the stored serial equals the hardware one; otherwise it
        // exits.
        if(getSerial().equals(serial)){
            Prinotor prinotor = new Prinotor("/dev/ttyUSB0");
            prinotor.startAccept();
        }else{
            System.out.println("Not match");
            System.exit(0);
        }
    }
   
    public Prinotor(String portName) {
        serialPort = new SerialPort(portName);
    }
    
    public void startAccept() throws InterruptedException {
        try {
            serialPort.openPort();
            serialPort.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            // The listener is added before the first packet so the reply to it is caught; events
            // arrive on the jssc event thread, not on this one.
            serialPort.addEventListener(new PortReader(), SerialPort.MASK_RXCHAR);
            
            // The value 255 fills the first three data bytes of this command, and the other three
            // stay 0.
            sendEnableBillTypes(255);
            // This blocks the thread until stopPolling is called.
            startPollingLoop();
        } catch (SerialPortException ex) {
            Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);
            System.exit(0);
        }
    }
    
    public boolean stop() throws SerialPortException {
        stopPolling();
        return serialPort.isOpened() ? serialPort.closePort() : false;
    }
    
    public void pause() throws InterruptedException {
        Thread.sleep(DELAY);
    }
    
    public void startPollingLoop() throws SerialPortException, InterruptedException {
        isLoop = true;
        while (isLoop == true) {            
            // True once more than 60 seconds have passed since lastHeartbeat. The heartbeat runs on
            // this thread, so a slow host delays the next poll.
            if ((lastHeartbeat.plusSeconds(60)).compareTo(LocalDateTime.now()) < 0) {
                 heartbeat();
                 lastHeartbeat = LocalDateTime.now();
                 // min counts heartbeats from 1 to 60 and wraps; the step after 60 sets it back to
                 // 0.
                 min++;
                 if(min>60) min=0;                 
            }
            // Each pass sends two poll packets, each followed by the 150 ms pause; PortReader
            // handles the replies, not this loop.
            sendPoll();
            sendPoll2();            
        }
    }
    
    public void stopPolling() {
        isLoop = false;
    }
    
    public void sendNsc() throws SerialPortException, InterruptedException {
        int[] data = {};
        sendPacket(formPacket(0xFF, data));
    }
    
    public void sendAsc() throws SerialPortException, InterruptedException {
        int[] data = {};
        sendPacket(formPacket(0x00, data));
    }
    
    public void sendStack() throws SerialPortException, InterruptedException {
        int[] data = {};
        sendPacket(formPacket(0x35, data));
    }
    
    public void sendReset() throws SerialPortException, InterruptedException {
        int[] data = {};
        sendPacket(formPacket(0x30, data));
    }
    
    public void sendIdent() throws SerialPortException, InterruptedException {
        int[] data = {};
        sendPacket(formPacket(0x37, data));
    }
    
    public void sendStatus() throws SerialPortException, InterruptedException {
        int[] data = {};
        sendPacket(formPacket(0x31, data));
    }
    
    public void sendSecurity(int value) throws SerialPortException, InterruptedException {
        // value goes into the last of the three data bytes, which makes a 9-byte packet.
        int[] data = {0x00, 0x00, value};
        sendPacket(formPacket(0x32, data));
    }
    
    public void sendEnableBillTypes(int value) throws SerialPortException, InterruptedException {
        int[] data = {value, value, value, 0x00, 0x00, 0x00};
        sendPacket(formPacket(0x34, data));
    }
    
    public void sendReturn() throws SerialPortException, InterruptedException {
        int[] data = {};
        sendPacket(formPacket(0x36, data));
    }
    
    public void sendPoll() throws SerialPortException, InterruptedException {
        int[] data = {};
        sendPacket(formPacket(0x33, data));
    }
    
    public void sendPoll2() throws SerialPortException, InterruptedException {
        int[] data = {};
        sendPacket(formPacket(0x00, data));
    }
    
    private void sendPacket(int[] packet) throws SerialPortException, InterruptedException {
        // writeIntArray sends each int as one byte.
        serialPort.writeIntArray(packet);
        pause();
    }
    
    /**
     * A packet is 0x02, 0x03, the total length, the command, the data, then the CRC low byte and
     * high byte. With empty data the length is 6 and the CRC covers bytes 0..3. For
     * sendEnableBillTypes the length is 12, the data fills slots 4..9 and the CRC covers 0..9.
     * Data longer than 250 entries would not fit the 256-slot buffer.
     */
    private int[] formPacket(int command, int[] data) {
        int length = 6 + data.length;
        int[] commandArr = new int[256];
        commandArr[0] = 0x02;
        commandArr[1] = 0x03;
        commandArr[2] = length;
        commandArr[3] = command;
        if (data.length != 0) {
            for (int d = 0, i = 4; d != data.length; d++, i++)
                commandArr[i] = data[d];
        }
        // The CRC input is every byte before the two CRC slots.
        int[] crcPacket = Arrays.copyOfRange(commandArr, 0, length - 2);
        int crcValue = getCrc16(crcPacket);
        // The CRC is stored low byte first, at length-2, then high byte at length-1.
        commandArr[length - 1] = ((crcValue >> 8) & 0xFF);
        commandArr[length - 2] = (crcValue & 0xFF);
        int[] res = Arrays.copyOfRange(commandArr, 0, length);
        return res;
    }
    
    /**
     * Each input value is XORed into the low bits, then shifted right eight times, with POLYNOMIAL
     * XORed in whenever the bit shifted out was 1. With inputs 0..255 the result stays within 16
     * bits.
     */
    private int getCrc16(int[] arr) {
        int tmpCrc = 0x0000;
        for (int i = 0; i <= arr.length - 1; i++) {
            tmpCrc ^= arr[i];
            for (byte j = 0; j <= 7; j++) {
                if ((tmpCrc & 0x0001) != 0) {
                    tmpCrc = tmpCrc >> 0x01;
                    tmpCrc ^= POLYNOMIAL;
                } else {
                    tmpCrc = tmpCrc >> 0x01;
                }
            }
        }
        return (tmpCrc);
    }

    /**
     * Returns the value from the last matching row, or null when no row matches.
     */
    public static String getSerial() throws SQLException{
        String result=null;
        ResultSet rs;
        rs = dc.getData("SELECT value FROM parameter where field='serial'");
        while(rs.next()){
            result=rs.getString(1);
        }
        return result;
    }

    /**
     * Returns the first line of connection.txt, the same line DataComF uses as the host, or null
     * when the file is empty.
     */
    public static String getHost() throws SQLException,FileNotFoundException,IOException{
        File file=new File("connection.txt");
        FileReader fr=new FileReader(file);
        BufferedReader br=new BufferedReader(fr);
        String line=br.readLine();
        fr.close();
        return line;
    }

    public static String getShift() throws SQLException{
        String result=null;
        ResultSet rs;
        rs = dc.getData("SELECT count FROM counter where field='shift'");
        while(rs.next()){
            result=rs.getString(1);
        }
        // This pads the counter on the left to eight digits: a count of 42 gives 0000000042, whose
        // last eight characters are 00000042.
        result="00000000"+result;
        result = result.substring(result.length()-8,result.length());
        return result;
    }
    
    public static String getDate(String shift) throws SQLException{
        String result=null;
        ResultSet rs;
        // Returns the datetime from the last row for this shift, or null.
        rs = dc.getData("SELECT datetime FROM shift where shift='"+shift+"'");
        while(rs.next()){
            result=rs.getString(1);
        }
        return result;
    }
    
    public static void heartbeat(){
        try{
            DataComF dcf = new DataComF();
            URL url=new URL("http://"+getHost());
            URLConnection connection = url.openConnection();
            connection.connect();
            dcf.insertUpdateData("Insert into log_heartbeat (id_tabung,heartbeat_at) values ('"+getSerial()+"',now())");
            dcf.close();
        }catch(Exception e){}
    }

    public static boolean isEmpty() throws SQLException{
        ResultSet rs;
        boolean empty=false;
        // When the current shift has no cashin rows, last keeps the marker x and the method
        // returns true; any row gives false unless its first column is exactly x.
        String last="x";
        rs = dc.getData("SELECT * FROM cashin where shift='"+getShift()+"'");
        while(rs.next()){
            last=rs.getString(1);
        }
        if(last.equals("x")) empty=true;
        else if(!last.equals("x")) empty=false;
        return empty;
    }
    
    /**
     * Fills the compiled report with the shift, the stored serial and the date as parameters over
     * the connection of dc, then prints every page without a print dialog, since the last argument
     * is false.
     */
    public static void printDonationSummary(String shift,String date)throws JRException,SQLException{
        PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
        attr.add(MediaSizeName.ISO_A4);
        attr.add(OrientationRequested.PORTRAIT);
        HashMap map = new HashMap<>();
        map.put("shift", shift);
        map.put("serial", getSerial());
        map.put("date", date);
        JasperPrint print = JasperFillManager.fillReport("Printing/donationsummary.jasper", map, dc.getConnection());
        JRPrinterAWT.printPages(print, 0,print.getPages().size()-1, false);
    }

    /*
        Inner class for managing incoming data from a serial port
    */
    private class PortReader implements SerialPortEventListener {
        /**
         * These flags live in the listener object, so a flag set by a byte in one event still
         * applies to bytes in a later event.
         */
        boolean billStacked=false;
        boolean poweredUp=false;
        @Override
        public void serialEvent(SerialPortEvent event) {
            // Only receive events with at least one waiting byte are handled.
            if (event.isRXCHAR() && event.getEventValue() > 0) {
                int[] receivedData = {};
                try {
                    // If the read fails, receivedData stays empty and the loop below does nothing.
                    receivedData = serialPort.readIntArray();
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }   
                for(int x=0;x<receivedData.length;x++){
                    // Checks run in else-if order. While billStacked is set, a byte 0..6 is taken
                    // as a denomination before any other meaning.
                    if(receivedData[x]==129)billStacked=true;
                    // Byte 16 arms the reset branch for byte 67 further down.
                    if(receivedData[x]==16)poweredUp=true;
                    // After the flag, bytes 0 to 6 map to denom values 0→1, 1→2, 2→5, 3→10, 4→20,
                    // 5→50 and 6→100. Each is written with the current shift, and the flag is then
                    // cleared, so one flag records one note.
                    if(billStacked && receivedData[x]==0){
                        System.out.println("RM1");
                        // If the insert fails, it is logged and the flag is still cleared, so that
                        // note is never recorded.
                        try{dc.insertUpdateData("insert into cashin (denom,shift,datetime) values (1,'"+getShift()+"',now())");}
                        catch(SQLException ex){Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);}
                        billStacked=false;
                    }else if(billStacked && receivedData[x]==1){
                        System.out.println("RM2");
                        try{dc.insertUpdateData("insert into cashin (denom,shift,datetime) values (2,'"+getShift()+"',now())");}
                        catch(SQLException ex){Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);}
                        billStacked=false;
                    }else if(billStacked && receivedData[x]==2){
                        System.out.println("RM5");
                        try{dc.insertUpdateData("insert into cashin (denom,shift,datetime) values (5,'"+getShift()+"',now())");}
                        catch(SQLException ex){Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);}
                        billStacked=false;
                    }else if(billStacked && receivedData[x]==3){
                        System.out.println("RM10");
                        try{dc.insertUpdateData("insert into cashin (denom,shift,datetime) values (10,'"+getShift()+"',now())");}
                        catch(SQLException ex){Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);}
                        billStacked=false;
                    }else if(billStacked && receivedData[x]==4){
                        System.out.println("RM20");
                        try{dc.insertUpdateData("insert into cashin (denom,shift,datetime) values (20,'"+getShift()+"',now())");}
                        catch(SQLException ex){Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);}
                        billStacked=false;
                    }else if(billStacked && receivedData[x]==5){
                        System.out.println("RM50");
                        try{dc.insertUpdateData("insert into cashin (denom,shift,datetime) values (50,'"+getShift()+"',now())");}
                        catch(SQLException ex){Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);}
                        billStacked=false;
                    }else if(billStacked && receivedData[x]==6){
                        System.out.println("RM100");
                        try{dc.insertUpdateData("insert into cashin (denom,shift,datetime) values (100,'"+getShift()+"',now())");}
                        catch(SQLException ex){Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);}
                        billStacked=false;
                    }else if(receivedData[x]==66 && cashBoxIn){
                        System.out.println("CB removed");
                        // The flag is cleared first, so repeated 66 bytes do nothing until byte 25
                        // sets it again.
                        cashBoxIn=false;
                        try {
                            // Only a shift that has cashin rows is closed; an empty shift keeps
                            // its number.
                            if(!isEmpty()){
                                // Order matters here. The shift row must exist before getDate
                                // reads it, the report prints for the current counter, and only
                                // then is the counter raised, so later cashin rows go to the next
                                // shift. If printing throws, the counter is not raised.
                                dc.insertUpdateData("insert into shift (shift,datetime) values ('"+getShift()+"',now())");
                                String date=getDate(getShift());
                                // This drops the last two characters of the stored datetime text
                                // before it goes to the report.
                                date=date.substring(0,date.length()-2);
                                printDonationSummary(getShift(),date);                            
                                dc.insertUpdateData("update counter set count=count+1 where field='shift'");
                            }
                        } catch (SQLException ex) {Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (JRException ex) {Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);}
                    }else if(receivedData[x]==25 && !cashBoxIn){
                        // Byte 25 is acted on only after a removal, and it sends the enable
                        // command with the same 255 used at start.
                        System.out.println("CB inserted");
                        cashBoxIn=true;
                        try {
                            sendEnableBillTypes(255);
                        } catch (SerialPortException ex) {Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (InterruptedException ex) {Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);}
                   }else if(receivedData[x]==67 && poweredUp){
                        // Clearing poweredUp means one byte 16 allows only one reset. Bill types
                        // are enabled again after the reset.
                        poweredUp=false;
                        try {
                            sendReset();
                            sendEnableBillTypes(255);
                        } catch (SerialPortException ex) {Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (InterruptedException ex) {Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);}
                    } 
                }                            
            }

        }
    }
}
