/*
 * Keeps one process-wide JPA connection to a MySQL database in static fields, and offers blocking
 * helpers that run loads and native queries on a background daemon thread. initDatabase builds an
 * EclipseLink factory and a shared EntityManager, which em(), merge, checkPasswd and
 * TestConnection use. It then starts a Reader thread that has its own EntityManager. The static
 * loaders hand work to that thread through the shared Data object. They set the job fields, call
 * awaitReader to raise the job counter and wait until the reader marks that job done, then collect
 * the result with getData or getQuestion. An initDatabase call must come before any loader, since
 * the loaders all use the reader it creates.
 */
package daten.database;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceUnitTransactionType;

public class LettoDatabase{

	/**
	 * Database name placed in the JDBC URL; the five-argument initDatabase and the letto.db.name
	 * property replace it.
	 */
	public static String Database="letto";
	public static final int TIMEOUT=7000;
	private static EntityManagerFactory emFactory;

	public static final String CREATE_OR_EXTEND="create-or-extend-tables";
	public static final String NONE="none";

	/**
	 * Status codes returned by ConnectionInfo; ConnStatus starts at NoSqlSupport and becomes OK
	 * once a factory and manager are built.
	 */
	public static final int Error=1;		//Fehler
	public static final int OK=2;			//Aktiv!
	public static final int NoSqlSupport=3;		//Kein SQL support eingestellt! 
	public static final int LoginAborted=4;	//verweigerter Login => bei Login!

	/**
	 * Connects to a local database with a create-or-extend schema and prints every Kompetenz row
	 * as a quick check.
	 */
	public static void main(String[] args) {
		try {
			LettoDatabase.initDatabase(CREATE_OR_EXTEND,"localhost","letto","<password>");
		} catch (javax.persistence.PersistenceException e1) {
			System.out.println("Exception!!!");
			System.out.println("Error: "+e1.toString());
			return;
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(0);
		}
		
		EntityManager em = null;
		try {
			em = em();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		System.out.println("DB-INITIALIERUNG FERTIG");
		List<Kompetenz> k=em.createNamedQuery("Kompetenz.findAll").getResultList();
		for (Kompetenz kompetenz:k){
			System.out.println(kompetenz.toString());
		}
		System.out.println("DB-OK");
	}
	/**
	 * Database is set before delegating, but a set letto.db.name property still takes the place of
	 * this argument.
	 */
	public static void initDatabase(String mode,String sql_host,String database,String user,String pwd)throws SQLException{
		Database=database;
		initDatabase(mode, sql_host, user, pwd);
	}

	/**
	 * The system properties letto.db.host, letto.db.name, letto.db.user and letto.db.password,
	 * where set, take the place of the values passed, so that a program reaches this machine's
	 * database.
	 */
	public static void initDatabase(String mode,String sql_host,String user,String pwd)throws SQLException{
		LettoDatabase.sql_host=System.getProperty("letto.db.host", sql_host);
		LettoDatabase.mode=mode;
		LettoDatabase.user=System.getProperty("letto.db.user", user);
		LettoDatabase.pwd=System.getProperty("letto.db.password", pwd);
		Database=System.getProperty("letto.db.name", Database);

		// setEntityManagerEclipselink reads the static host, user and password assigned just
		// above, so those assignments must come first.
		try{
			setEntityManagerEclipselink();
		}catch(javax.persistence.PersistenceException e){
			throw new SQLException(SQLException.NoConnection);
		}
		// The reader thread gets an entity manager of its own, as one is not safe to share between
		// threads. Each call starts a new reader.
		if (readerSQL!=null) readerSQL.interrupt();
		// The reader shares the static data object with the loader methods, which is how jobs
		// reach it and results come back.
		readerSQL=new Reader(data,emFactory.createEntityManager());
		readerSQL.start();
	}

	public static void setEntityManagerHibernate() throws SQLException{

		Properties props = new Properties();
		props.setProperty("javax.persistence.jdbc.url", "jdbc:mysql://localhost:3306/"+Database+"?useSSL=false");
		props.setProperty("javax.persistence.jdbc.user", "letto");
		props.setProperty("javax.persistence.jdbc.password", "<password>");
		props.setProperty("javax.persistence.jdbc.driver", "com.mysql.jdbc.Driver");
		props.setProperty("hibernate.show_sql", "false");
		props.setProperty("hibernate.format_sql", "false");
		props.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
		props.setProperty("hibernate.hbm2ddl.auto", "validate");
		props.setProperty("hibernate.c3p0.min_size", "5");
		props.setProperty("hibernate.c3p0.max_size", "20");
		props.setProperty("hibernate.c3p0.timeout", "500");
		props.setProperty("hibernate.c3p0.max_statements", "50");
		props.setProperty("hibernate.c3p0.idle_test_period", "2000");
		try{
			emFactory =
					Persistence.createEntityManagerFactory("hibernate", props);
			em=emFactory.createEntityManager();

			ConnStatus=OK;
		}catch(javax.persistence.PersistenceException e){
			throw new SQLException(SQLException.NoConnection);
		}
	}

	public static void setEntityManagerEclipselink() throws SQLException{
		Map<String,String> properties = new HashMap<String,String>();
		properties.put( "javax.persistence.transactionType", PersistenceUnitTransactionType.RESOURCE_LOCAL.name() );
		properties.put( "javax.persistence.jdbc.url", "jdbc:mysql://"+sql_host+":3306/"+Database+"?autoReconnect=true&useSSL=false");
		properties.put("javax.persistence.jdbc.url","jdbc:mysql://"+sql_host+":3306/"+Database+"?autoReconnect=true&useSSL=false");
		properties.put( "javax.persistence.jdbc.user", user);
		properties.put( "javax.persistence.jdbc.password", pwd);

		properties.put( "eclipselink.logging.level", "SEVERE");
		properties.put( "eclipselink.logging.timestamp", "false");
		properties.put( "eclipselink.logging.thread", "false");
		properties.put( "eclipselink.logging.session", "false");

		properties.put("eclipselink.target-server", "None");
		// EclipseLink creates missing tables and adds missing columns at startup in this mode.
		properties.put("eclipselink.ddl-generation", CREATE_OR_EXTEND);

		try{
			// The new factory is built before the old one is closed, so a failed attempt throws
			// and leaves the previous factory and manager in place.
			EntityManagerFactory emf=Persistence.createEntityManagerFactory("letto",properties);
			if (emFactory!=null && emFactory.isOpen()) emFactory.close();
			emFactory=emf;
			em=emf.createEntityManager();
			ConnStatus=OK;
		}catch(javax.persistence.PersistenceException e){
			e.printStackTrace();
			throw new SQLException(SQLException.NoConnection);
		}
	}

	/**
	 * All connection settings come from the named persistence unit's own configuration.
	 */
	public static void initDatabase(String unitName,String user,String pwd)throws SQLException{
		try{
			emFactory = Persistence.createEntityManagerFactory(unitName);
			em=emFactory.createEntityManager();
			ConnStatus=OK;

		}catch(Exception e){
			e.printStackTrace();
			throw new SQLException(SQLException.NoConnection);
		}
	}

	/**
	 * Each call opens a new manager from the current factory; before any initDatabase call,
	 * emFactory is still null and this fails.
	 */
	public EntityManager getEntityManager() {
		return emFactory.createEntityManager();
	}

	public void close() {
		emFactory.close();
	}
	private static int ConnStatus=NoSqlSupport;
	private static String mode,user,pwd;
	public static String sql_host;

	private static EntityManager em=null;
	public static int ConnectionInfo(){
		return ConnStatus;
	}

	public static void setConnectionInfo(int Info){
		ConnStatus=Info;
		// Dropping the manager on Error makes em() throw NoConnection and lets TestConnection
		// build a new connection.
		if (Info==Error)em=null;
	}

	public static boolean merge(Object o) throws SQLException{
		EntityManager em= LettoDatabase.em();
		EntityTransaction utx=em.getTransaction();
		utx.begin();
		try{
			em.merge(o);
			utx.commit();
		}catch(RuntimeException e){
			// Rollback runs only while the transaction is active, because a commit that throws may
			// already have ended it.
			if (utx.isActive()) utx.rollback();
			throw e;
		}
		return true;
	}

	public static void removeSupport(){
		em=null;
		ConnStatus=NoSqlSupport;
	}

	public static EntityManager em() throws SQLException{
		// NoSqlSupport is checked first, so after removeSupport callers get that code even if a
		// manager still existed.
		if (ConnStatus==NoSqlSupport)throw new SQLException (SQLException.NoSqlSupport);
		if (em==null)throw new SQLException (SQLException.NoConnection);
		return em;
	}

	public static void TestConnection() throws SQLException{
		// All four settings come from an earlier four-argument initDatabase call.
		if (mode==null || sql_host==null || user==null || pwd==null)
			throw new SQLException(SQLException.MissingDatabaseInit);
		if (em==null) initDatabase(mode, sql_host, user, pwd);
		
		try{
			// A cheap named query serves as a probe; any PersistenceException from it is reported
			// as NoConnection.
			em.createNamedQuery("testBeurteilung.count").getResultList();
		}catch(PersistenceException e){
			throw new SQLException(SQLException.NoConnection);
		}
	}

	public static class Data{
		public static final int loadQuestion=1;
		public static final int loadCategory=2;
		public static final int mergeData=3;
		public static final int nativeQuery=4;
		public static final int sqlQuery=5;
		public static final int loadTestQuestion=6;
		
		public static final int OK=20;
		public static final int Err=21;

		int mode=0;
		private Question loadedQuestion;
		private List<?> loadedData;
		private int erg;
		Category cat;
		TestGruppe g;
		int questionNr;
		String sql;
		/**
		 * job counts requests, taken is the last request the reader picked up, and done is the
		 * last one it finished. For example, with job=3 and taken=2 the reader runs job 3, sets
		 * taken to 3, and later sets done to 3.
		 */
		int job,taken,done;

	}
	private static Data data=new Data();

	public static class Reader extends Thread{
		private EntityManager em;
		private Data d;
		public Reader(Data d,EntityManager em){
			this.d=d;
			this.em=em;
			this.setDaemon(true);
		}
		public void initLoadQuestion(Category c,int questionNr){
			d.cat=c;
			d.questionNr=questionNr;
			d.mode=Data.loadQuestion;
		}
		public void initLoadQuestion(TestGruppe g,int questionNr){
			d.g=g;
			d.questionNr=questionNr;
			d.mode=Data.loadTestQuestion;
		}

		@SuppressWarnings("unused")
		private void loadQuestionFromServer(){
			Category c;
			int pos;
			synchronized (d) {
				c=d.cat;
				pos=d.questionNr;
			}
			// A negative index asks for the whole list; iterating touches every element, so the
			// lazy list is fetched here on the reader thread rather than later on the caller's.
			if (pos<0){
				List<Question> ql=c.getQuestions();
				// alle Elemente durchlaufen, damit die Liste vollstaendig geladen wird
				for(Iterator<Question> i=ql.iterator(); i.hasNext(); ) {
					Question item = i.next();
				}

				synchronized(d){
					d.loadedData=ql;
				}
				return;
			}
			Question q=c.getQuestions().get(pos);
			q.clone();
			synchronized (d) {
				d.loadedQuestion=q;
			}
		}
		@SuppressWarnings("unused")
		private void loadTestQuestionFromServer(){
			TestGruppe g;
			int pos;
			synchronized (d) {
				g=d.g;
				pos=d.questionNr;
			}
			if (pos<0){
				List<TestFrage> ql=g.getTestFragen();
				// alle Elemente durchlaufen, damit die Liste vollstaendig geladen wird
				for(Iterator<TestFrage> i=ql.iterator(); i.hasNext(); ) {
					TestFrage item = i.next();
				}
				synchronized(d){
					d.loadedData=ql;
				}
				return;
			}
			TestFrage q=g.getTestFragen().get(pos);
			synchronized (d) {
			}
		}
		/**
		 * Hands the result over and resets questionNr to -1 and mode to 0, so a later job posted
		 * without a new init matches no case in run and simply reports OK.
		 */
		public synchronized Question getQuestion(){
			Question quest=d.loadedQuestion;
			d.loadedQuestion=null;
			d.questionNr=-1;
			d.mode=0;
			return quest;
		}

		/**
		 * Same hand-over and reset as getQuestion, for list results.
		 */
		public synchronized List<?> getData(){
			List<?> erg=d.loadedData;
			d.loadedData=null;
			d.loadedQuestion=null;
			d.questionNr=-1;
			d.mode=0;
			return erg;
		}
		@SuppressWarnings("unused")
		private void nativeQuery(){
			String sql="";
			synchronized (d){
				d.loadedData=null;
				sql=d.sql;
			}
			List<?> erg=em.createNativeQuery(sql).getResultList();
			synchronized (d){
				d.loadedData=erg;
			}
		}

		@SuppressWarnings("unused")
		private void loadCategoryFromServer(){
			Category c;
			int pos;
			synchronized (d) {
				c=d.cat;
				pos=d.questionNr;
			}

			Category loadedCat=c.getCategories().get(pos);		//löst eine Abfrage aus!!!

			synchronized (d) {
				d.notify();
			}			
		}

		public void run(){
			while (!isInterrupted()){
				int job,jobMode;
				synchronized (d) {
					// The loop keeps the reader waiting until job moves ahead of taken; wait
					// releases d so a caller can post the job meanwhile.
					try{
						while (d.taken==d.job) d.wait();
					}catch(InterruptedException e){
						// Restores the interrupt flag before leaving, so the thread ends as
						// interrupted.
						interrupt();
						return;
					}
					job=d.taken=d.job;
					jobMode=d.mode;
				}
				// erg starts as Err, so a job that throws before finishing is never reported as
				// OK.
				d.erg=Data.Err;
				try{
					switch (jobMode){
					case Data.loadQuestion:
						loadQuestionFromServer();
						break;
					case Data.loadCategory:
						loadCategoryFromServer();
						break;
					case Data.nativeQuery:
						nativeQuery();
						break;
					case Data.loadTestQuestion:
						loadTestQuestionFromServer();
					}
					d.erg=Data.OK;
				}catch(Exception e){
					// Partial results are cleared, so the waiting caller sees null and throws
					// ConnectionError.
					d.loadedQuestion=null;
					d.loadedData=null;
					d.erg=Data.Err;
				}
				synchronized (d) {
					// Setting done to this job number is what ends the wait loop in awaitReader.
					d.done=job;
					d.notifyAll();
				}
			}
		}
	}

	private static Reader readerSQL;

	/**
	 * Must run while holding data's monitor, as every caller does, because notifyAll and wait
	 * require it. With timeout 7000 and 2000 ms already gone, it waits at most 5000 ms more. A
	 * timeout of 0 or less waits with no limit, as wait(0) does. An interrupt ends the wait
	 * silently.
	 */
	private static void awaitReader(int timeout){
		int job=++data.job;
		data.notifyAll();
		long end=System.currentTimeMillis()+timeout;
		try{
			while (data.done!=job){
				long rest=end-System.currentTimeMillis();
				// On timeout the loop just stops; the caller then finds no result and throws.
				if (timeout>0 && rest<=0) break;
				data.wait(timeout>0?rest:0);
			}
		}catch(InterruptedException e){
		}
	}

	/**
	 * Setzt in einem Hintergrund Thread einen SQL Befehl ab und holt die Daten zurueck. Wirft einen Fehler, wenn der Query laenger als
	 * timeout ms dauert.
	 */
	public static List<?>nativeSqlQuery(String sql,int timeout) throws SQLException{
		readerSQL.d.sql=sql;
		readerSQL.d.mode=Data.nativeQuery;
		List<?>erg;
		synchronized(data){
			awaitReader(timeout);
			erg=readerSQL.getData();
			// Both a null list and an Err status become ConnectionError.
			if (erg==null) throw new SQLException(SQLException.ConnectionError);
			if (data.erg==Data.Err)throw new SQLException(SQLException.ConnectionError);
			
		}
		return erg;
	}
	
	/**
	 * Laedt die Frage mit dem angegebenen Index aus dem SQLServer. Wirft einen Fehler, wenn die Daten nicht innerhalb von timeout zurueckgeliefert werden!
	 */
	public static Question loadQuestion(Category cat,int index,int timeout) throws SQLException{
		// The index selects one question from the category's list; awaitReader then posts the job.
		readerSQL.initLoadQuestion(cat, index);
		Question q;
		synchronized(data){
			awaitReader(timeout);
			q = readerSQL.getQuestion();
			if (q==null) throw new SQLException(SQLException.ConnectionError); 
		}
		return q;
	}
	@SuppressWarnings("unchecked")
	public static List<TestFrage> loadTestQuestions(TestGruppe gr,int timeout) throws SQLException{
		// -1 makes the reader load the group's entire TestFrage list.
		readerSQL.initLoadQuestion(gr, -1);
		List<TestFrage> ql;
		synchronized(data){
			awaitReader(timeout);
			ql = (List<TestFrage>)readerSQL.getData();
			if (ql==null) throw new SQLException(SQLException.ConnectionError);
		}
		return ql;
	}
	@SuppressWarnings("unchecked")
	public static List<Question> loadQuestions(Category cat,int timeout) throws SQLException{
		// -1 makes the reader load the category's entire question list.
		readerSQL.initLoadQuestion(cat, -1);
		List<Question> ql;
		synchronized(data){
			awaitReader(timeout);
			ql = (List<Question>)readerSQL.getData();
			if (ql==null) throw new SQLException(SQLException.ConnectionError);
		}
		return ql;
	}

	public static User checkPasswd(String user,String password) throws NoResultException,NonUniqueResultException,SQLException{
		if (em==null) throw new SQLException(SQLException.NoConnection);
		// An empty password is turned away without any query and yields null.
		if (password.equals(""))return null;
		User u=null;
		try{
			u=(User)em.createNamedQuery("User.findName").setParameter("name", user).getSingleResult();
		}catch(NoResultException|NonUniqueResultException e){
			return null;
		}
		if (u.checkPasswort(password))return u;
		return null;
	}

}
