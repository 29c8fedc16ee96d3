package prinotor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Connection built from the lines of connection.txt rather than fixed settings. In Prinotor it is
 * used for the heartbeat insert.
 */
public class DataComF{
    String[] para=new String[5];
    int lineCount=0;
    Connection connection;
    Statement st;
    ResultSet rs;
    String driver = "com.mysql.jdbc.Driver";

    /**
     * Stores lines in order as host, port, database, user and password. The array holds five; a
     * sixth line throws, and the constructor then leaves the connection unset. lineCount is never
     * reset, so a second call writes after the earlier lines.
     */
    public void getData() throws FileNotFoundException, IOException{
    File file=new File("connection.txt");
    FileReader fr=new FileReader(file);
    BufferedReader br=new BufferedReader(fr);
        String line;
        try{
        while((line=br.readLine())!=null){
            para[lineCount]=line;
            lineCount++;
        }
        }finally{
        fr.close();
        }
    }

    /**
     * This getter and the four below each open a new DataCom and close it after reading. Each
     * returns the last matching value from the parameter table, or null.
     */
    public String gethost() throws SQLException{
        DataCom dc=new DataCom();
        ResultSet rs;
        String result=null;
        rs = dc.getData("Select value from parameter where field='host'");
        while(rs.next())
            result=rs.getString(1);
        dc.close();
        return result;
    }

    public String getport() throws SQLException{
        DataCom dc=new DataCom();
        ResultSet rs;
        String result=null;
        rs = dc.getData("Select value from parameter where field='port'");
        while(rs.next())
            result=rs.getString(1);
        dc.close();
        return result;
    }

    public String getdb() throws SQLException{
        DataCom dc=new DataCom();
        ResultSet rs;
        String result=null;
        rs = dc.getData("Select value from parameter where field='db'");
        while(rs.next())
            result=rs.getString(1);
        dc.close();
        return result;
    }

    public String getusername() throws SQLException{
        DataCom dc=new DataCom();
        ResultSet rs;
        String result=null;
        rs = dc.getData("Select value from parameter where field='username'");
        while(rs.next())
            result=rs.getString(1);
        dc.close();
        return result;
    }

    public String getpassword() throws SQLException{
        DataCom dc=new DataCom();
        ResultSet rs;
        String result=null;
        rs = dc.getData("Select value from parameter where field='password'");
        while(rs.next())
            result=rs.getString(1);
        dc.close();
        return result;
    }

    /**
     * Connection errors are only printed. connection and st then stay null, and later calls on
     * them fail.
     */
    public DataComF(){
        try{
            getData();                        
            Class.forName(driver);
            connection =  DriverManager.getConnection("jdbc:mysql://"+para[0]+":"+para[1]+"/"+para[2]+"?useUnicode=true&characterEncoding=utf-8",para[3],para[4]);
            st = connection.createStatement();
        }catch(Exception e){
            System.out.print(e);
        }      
    }

    public Connection getConnection(){
        return connection;
    }

    public void insertUpdateData(String q){
        try{
           st.executeUpdate(q);
        }catch(Exception e){
            System.out.print(e);}
    }

    public ResultSet getData(String q) throws SQLException{
        try{
           st.executeQuery(q);
           rs = st.getResultSet();
        }catch(Exception e){System.out.print(e); throw e;}
        return rs;
    }

    /**
     * Closes only the connection.
     */
    public void close() throws SQLException{
        connection.close();
    }
}
