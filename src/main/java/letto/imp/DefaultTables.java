/*
 * Stand-alone program that opens the letto database on the configured host in create-or-extend
 * mode, then runs the SQL script from the tables.sql resource against it. The whole script is read
 * as one string and passed once to execute on the JDBC connection unwrapped from the entity
 * manager, inside one entity transaction that is rolled back if anything fails.
 */
package letto.imp;

import daten.database.LettoDatabase;
import daten.database.SQLException;
import daten.tools.Conf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

import letto.components.Msg;

public class DefaultTables {
/**
 * Host handed to initDatabase; being public and static, it can be changed before main runs.
 */
public static String database = "localhost";

    public static void main(String[] args) throws SQLException, IOException {
        // Init Database
        try {
            daten.database.LettoDatabase.initDatabase("create-or-extend-tables",database,"letto","<DB_PASSWORD>");
        } catch ( PersistenceException pe)
        {
            System.out.println("Exception!!!");
            System.out.println("Error: " + pe.toString());
            // A persistence failure during setup ends main here, before any script is run.
            return;
        }
        catch (SQLException sql)
        {
            sql.printStackTrace();
            // An SQLException instead stops the JVM, with exit status 0.
            System.exit(0);
        }
        System.out.println("DB OK!");
        EntityManager em = LettoDatabase.em();
        EntityTransaction utx = em.getTransaction();
        System.out.println("Start");
        File file = new File(Conf.getResource("tables.sql").getFile());
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(file.getAbsolutePath()));
            // Decoded with the platform default charset, since no charset is given.
            String sql = new String(bytes);
            utx.begin();
            // The raw connection carries the script text to the database directly instead of
            // through JPA query parsing.
            Connection c = em.unwrap(Connection.class);
            try (Statement stm = c.createStatement()) {
                stm.execute(sql);
            }
            utx.commit();
        } catch (Exception e) {
            try {
                // Rollback errors are swallowed so that the original failure is still reported
                // below.
                utx.rollback();
            } catch (Exception et) {
            }
            Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
        }
    }
}
