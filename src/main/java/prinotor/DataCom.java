/*
 * Holds one MySQL connection and one Statement, both opened in the constructor, and runs raw SQL
 * strings through that shared Statement. insertUpdateData runs writes and getData runs queries. If
 * the constructor fails it only prints the error and leaves the fields null, so later calls throw.
 * Each query reuses the one Statement, which closes the ResultSet it returned before, so callers
 * must finish reading one result before the next call.
 */
package prinotor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataCom{
    Connection connection;
    Statement st;
    ResultSet rs;
    String driver = "com.mysql.jdbc.Driver";
    String url = "jdbc:mysql://localhost:3306/donation?useUnicode=true&characterEncoding=utf-8";   
    String username="root";
    String password="<DB_PASSWORD>";
     
    public DataCom(){
        try{
            Class.forName(driver);     
            connection = DriverManager.getConnection(url,username,password);    
            st = connection.createStatement();
        }catch(Exception e){System.out.print(e);}      
    }

    public Connection getConnection(){
        return connection;
    }

    /**
     * Errors are printed and thrown on to the caller.
     */
    public void insertUpdateData(String q) throws SQLException{
        try{      
           st.executeUpdate(q);   
        }catch(Exception e){System.out.print(e); throw e;}
         
    }  
    /**
     * Errors are printed and thrown on to the caller.
     */
    public ResultSet getData(String q) throws SQLException{
        try{      
           st.executeQuery(q);  
           // The result is also kept in rs so that close can release it.
           rs = st.getResultSet();
        }catch(Exception e){System.out.print(e); throw e;}
        return rs;             
    }

    public void close() throws SQLException{
        if(connection!=null) connection.close();
        if(st!=null) st.close();
        if(rs!=null) rs.close();
    }
}
