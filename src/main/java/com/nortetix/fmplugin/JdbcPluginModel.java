/*
 * Runs SQL for a plugin over JDBC and exposes the results in two ways: through cell reads from
 * plugin calls, and as an XML export served over a local HTTP socket. Connections are cached by
 * JDBC URL, and the last one opened becomes the active connection that every query uses.
 * performQuery replaces the shared statement, result set and import token. getValue, nextRow,
 * getAutoInsertedKeyWithName and the import thread all read that same state. The required order is
 * openDatabase, then performQuery, then reads or an import; the import URL must be fetched after
 * the query because each query changes its token.
 */
package com.nortetix.fmplugin;

import com.nortetix.database.FMPXMLExport;
import com.nortetix.database.FMPXMLExport2;
import com.nortetix.core.FeedbackException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.types.FMBinaryInterface;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmplugin.jdbc.InputStreamBlob;
import com.nortetix.fmplugin.jdbc.PreparedStatementFormatter;
import com.nortetix.io.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Only getJdbcXmlImportUrl is synchronized. The import thread reads currentResultSet and
 * importPassword while plugin calls may replace them.
 */
class JdbcPluginModel {
	private final static Logger log = Logger.getLogger( JdbcPluginModel.class.getName() );

	/**
	 * Map of open connections by jdbc-url
	 */
	private Map connections = new HashMap();
	/**
	 * Assigned by the import thread once the port is bound. It is never set back to null in this
	 * class, and shutdown closes it to stop the accept loop.
	 */
	private ServerSocket serverSocket;
	/** True from the start of the import server's thread until it ends. */
	private volatile boolean importServerStarted;
	/**
	 * Set by shutdown just before it closes the socket, so the SocketException from accept ends
	 * the thread without a stack trace.
	 */
	private volatile boolean normalShutdown = false;
	/**
	 * Not final. The same value is used both to bind the socket and to build the URL returned by
	 * getJdbcXmlImportUrl.
	 */
	static int IMPORT_SERVER_PORT = 15673;
	/**
	 * Holds the rows of the last query that produced a result set. getValue, nextRow and the
	 * import thread all move this one cursor.
	 */
	private ResultSet currentResultSet;
	/**
	 * Regenerated by each performQuery with non-empty SQL. An import request's path, without its
	 * leading slash, must equal it. The import thread tests currentResultSet first, and that can
	 * only be non-null after performQuery has set this token.
	 */
	private String importPassword;
	
	/**
	 * Last connection opened, or null after it is closed or fails to open.
	 */
	private Connection activeConnection;

	/**
	 * False right after a query. The first getValue then moves to row 1 by itself, so callers may
	 * read the first row without calling nextRow.
	 */
	private boolean hasCalledNext;
	
	/**
	 * Cursor over the keys generated by stmt, positioned on its first row. It is reset to null by
	 * each performQuery.
	 */
	private ResultSet generatedKeys;
	/**
	 * Kept open after it runs so its generated keys can still be fetched. performQuery closes it
	 * before preparing the next one.
	 */
	private PreparedStatement stmt;
	/**
	 * Re-read from database metadata on each openDatabase. It is also forced to true when
	 * preparing with RETURN_GENERATED_KEYS throws, and then stays true until the next
	 * openDatabase.
	 */
	private boolean disableGeneratedKeys;
	/** Loads JDBC drivers from the URLs that jdbcLoadDriver added. */
	private ClassLoader driverClassLoader = getClass().getClassLoader();
	
	/**
	 * Starts a daemon thread that accepts one HTTP request at a time. Each request streams the
	 * rest of currentResultSet as XML, or an error document if that fails.
	 */
	void startServerSocket() {
		Runnable jdbcImportServer = new Runnable() {
			
			public void run() {
				try {
					// If the port is already taken, binding throws a BindException, which is a
					// SocketException. With normalShutdown false, its stack trace is printed and
					// the thread ends.
					serverSocket = new ServerSocket( IMPORT_SERVER_PORT );
					
					// Serves one import request at a time
					while( true ) {						
						// Blocks until a request arrives. Closing serverSocket from shutdown makes
						// this throw and leaves the loop.
						Socket socket = serverSocket.accept();
						HttpServer server = new HttpServer( socket );
						server.setMimeType( "text/xml" );
						try {
							{
								// Both checks throw into the catch below, so a missing query or a
								// wrong token reaches the client as the error-code response, not
								// as a dropped connection.
								if ( currentResultSet == null ) {
									throw new IllegalStateException( "You must call jdbcPerformQuery before importing from the JDBC data source" );
								}
								if ( !importPassword.equals( server.getPath().substring(1) ) ) {
									throw new RuntimeException( "Invalid import identifier '" + server.getPath() + "', use the jdbcXmlImportUrl function as your import location" );
								}
								log.log( Level.INFO, "Initiating import" );
								ResultSetMetaData rsmd = currentResultSet.getMetaData();
								
								// Each column gets a field type from its JDBC type. Integer,
								// floating, decimal, bit and boolean types become NUMBER; DATE,
								// TIME and TIMESTAMP keep their names; anything else, such as
								// VARCHAR or BLOB, stays TEXT.
								int columnCount = rsmd.getColumnCount();
								FMPXMLExport2.FieldElement[] fields = new FMPXMLExport2.FieldElement[columnCount];
								for (int i = 0; i < columnCount; i++) {
									int jdbcColumnType = rsmd.getColumnType( i+1 );
									String fmlExportColumnType = "TEXT";

									if ( jdbcColumnType == Types.BIGINT || jdbcColumnType == Types.BIT || jdbcColumnType == Types.DOUBLE
											|| jdbcColumnType == Types.FLOAT || jdbcColumnType == Types.INTEGER || jdbcColumnType == Types.NUMERIC
											|| jdbcColumnType == Types.REAL || jdbcColumnType == Types.SMALLINT || jdbcColumnType == Types.TINYINT
											|| jdbcColumnType == Types.DECIMAL || jdbcColumnType == Types.BOOLEAN ) {
										fmlExportColumnType = "NUMBER";
									}
									else if ( jdbcColumnType == Types.DATE ) {
										fmlExportColumnType = "DATE";
									}
									else if ( jdbcColumnType == Types.TIME ) {
										fmlExportColumnType = "TIME";
									}
									else if ( jdbcColumnType == Types.TIMESTAMP ) {
										fmlExportColumnType = "TIMESTAMP";
									}
									// JDBC columns are 1-based, so field i describes column i+1.
									fields[ i ] = new FMPXMLExport2.FieldElement( rsmd.getColumnName(i+1), fmlExportColumnType );
								}
								
								FMPXMLExport2 xml = new FMPXMLExport2( server.getOutputStream(), fields, null );
								
								try {
									// One array is reused for every row, and each column slot is
									// overwritten per row.
									Object[] eachRow = new Object[ columnCount ];
									// Reads the cursor to its end. Afterwards getValue, nextRow or
									// a second import find no rows until performQuery runs again.
									while( currentResultSet.next() ) {
										for (int i = 0; i < columnCount; i++) {
											try {
												eachRow[i] = currentResultSet.getObject(i+1);
											} catch (SQLException e) {
												log.log( Level.WARNING, "Could not get column " + i + "", e );
											}
										}
										xml.addRow( eachRow );
									}
									log.log( Level.INFO, "Sent " + xml.getRowsAdded() + " rows in response." );
								}
								finally {
									// Closed in a finally block so the XML writer is finished even
									// when reading a row throws.
									xml.close();
								}
							}
							server.close();
						}
						catch( Throwable e ) {
							log.log( Level.WARNING, "Exception generated during import response, returning error code.", e );
							try {
								FMPXMLExport fmpxmlExport = new FMPXMLExport();
								fmpxmlExport.setErrorCode( new Integer( 802 ) );
								server.setResponseString( fmpxmlExport.getXMLString() );
								server.sendResponse();
								server.close();								
							}
							catch( Throwable e1 ) {
								log.log( Level.SEVERE, "Error while handling the original error", e );
							}
						}
					}
					
				} catch (SocketException e) {
					if( normalShutdown ) {
						return; // the normal way
					}
					else {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				finally {
					// Marks the thread as ended whatever the reason.
					importServerStarted = false;
					if( serverSocket != null ) {
						try {
							serverSocket.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};

		Thread thread = new Thread( jdbcImportServer );

		// A daemon thread does not keep the JVM running after the plugin's other threads finish.
		thread.setDaemon( true );
		thread.start();
	}

	synchronized String getJdbcXmlImportUrl() {
		// One server thread at a time: a second one would fail to bind and close the first's socket.
		if ( serverSocket == null && !importServerStarted ) {
			// Set here, inside the lock, because serverSocket is only assigned later by the new
			// thread. Without it, two quick calls would both start a thread.
			importServerStarted = true;
			startServerSocket();
		}
		return "http://localhost:" + IMPORT_SERVER_PORT + "/" + importPassword;	
	}
	
	void shutdown() {
		// Iterates over a copy of the keys because closeDatabase removes entries from the map,
		// which would break a live iterator over its key set.
		for ( Iterator iterator = new LinkedList( connections.keySet() ).iterator(); iterator.hasNext(); ) {
			String eachJdbcUrl = (String) iterator.next();
			try {
				closeDatabase( eachJdbcUrl );
			}
			catch( SQLException e ) {
				// A failure on one connection is reported and the loop goes on to close the rest.
				System.err.println( "JDBCPlugin failed shutting down connection for " + eachJdbcUrl );
				e.printStackTrace();
			}
		}
		if ( serverSocket != null ) {
			try {
				System.out.println( "JDBCPlugin shutting down import serverSocket" );
				normalShutdown = true;
				serverSocket.close();
			} catch (IOException e) {
				log.log( Level.WARNING, "Falied closing serverSocket: " + e );
			}
		}
	}

	/**
	 * Returns 0 for null or empty SQL without touching any state. It returns 1 when a result set
	 * or a transaction command results, and the update count otherwise.
	 */
	int performQuery( String sql, PluginContext context ) throws SQLException, IOException {
		if ( sql == null || sql.length() == 0 ) {
			return 0;
		}
		// The token comes from a double in [0,1) times Long.MAX_VALUE, cast to long and written in
		// base 36. That is at most 13 characters. It changes even when the connection check below
		// then throws.
		importPassword = Long.toString( (long) (new SecureRandom().nextDouble() * Long.MAX_VALUE), Character.MAX_RADIX );
		if ( activeConnection == null ) {
			throw new IllegalStateException( "You must call jdbcOpenDatabase before calling jdbcPerformQuery" );
		}
		
		if ( currentResultSet != null ) {
			currentResultSet.close();
		}
		
		// The old result set is cleared before preparing, so a failed prepare leaves no stale rows
		// for getValue or the import.
		currentResultSet = null;		
		// The statement of the previous query is closed before the next one takes its place.
		if ( stmt != null ) {
			stmt.close();
		}
		// Prepared for every command, including begin, rollback and commit, whose branches do not
		// execute it.
		stmt = _createPreparedStatementForSql( sql, context );
		generatedKeys = null;
		int firstSpace = sql.indexOf( ' ' );
		int result = 0;
		// The first word ends only at a space. "SELECT\n* FROM t" yields "SELECT\n*" and falls to
		// the generic branch, which still picks up the result set through execute().
		String firstWord = firstSpace == -1 ? sql : sql.substring( 0, firstSpace );
		if ( firstWord.equalsIgnoreCase( "select" ) ) {
			currentResultSet = stmt.executeQuery();
			hasCalledNext = false;
			result = 1;
		}
		else if ( firstWord.equalsIgnoreCase( "begin" ) ) {
			log.log( Level.INFO, "Beginning transaction" );
			// The returned savepoint is not kept. The rollback branch rolls back the whole
			// transaction, not to this point.
			activeConnection.setSavepoint();
			result = 1;
		}
		else if ( firstWord.equalsIgnoreCase( "rollback" ) ) {
			log.log( Level.WARNING, "Rolling back current transaction" );
			activeConnection.rollback();
			result = 1;
		}
		else if ( firstWord.equalsIgnoreCase( "commit" ) ) {
			log.log( Level.INFO, "Committing transaction" );
			activeConnection.commit();
			result = 1;
		}
		else {
			// execute() returns true when the statement produced a result set, covering queries
			// that do not start with "select".
			if( stmt.execute() ) {
				currentResultSet = stmt.getResultSet();
				hasCalledNext = false;
				result = 1;
			}
			else {
				result = stmt.getUpdateCount();
				log.log( Level.INFO, "{0} rows affected", new Integer( result ) );
			}
		}
		return result;
	}

	/**
	 * mergeString rewrites the SQL through the formatter. The formatter then yields the FMData
	 * values that are bound in order from index 1. With a null context the SQL is used unchanged.
	 */
	private PreparedStatement _createPreparedStatementForSql( String sql, PluginContext context ) throws SQLException, IOException {
		PreparedStatementFormatter psFormatter = new PreparedStatementFormatter();

		if ( context != null ) {
			sql = PluginUtils.mergeString( context, sql, psFormatter );
		}

		PreparedStatement result = null;
		
		if( disableGeneratedKeys ) {
			result = activeConnection.prepareStatement( sql );
		}
		else {
			try {
				// If the driver rejects the generated-keys form, the plain form is used, and so is
				// every later statement until the next openDatabase.
				result = activeConnection.prepareStatement( sql, PreparedStatement.RETURN_GENERATED_KEYS );
			}
			catch( Exception e ) {
				log.log( Level.SEVERE, "Error while creating prepared statement, will disable generated key support", e );
				disableGeneratedKeys = true;
				result = activeConnection.prepareStatement( sql );
			}
		}
		
		// Matched by exact class name. A fetch size of Integer.MIN_VALUE makes that driver stream
		// rows one by one instead of loading the whole result.
		if ( result.getClass().getName().equals( "com.mysql.jdbc.PreparedStatement" ) ) {
			log.log( Level.FINE, "Setting fetchSize to Integer.MIN_VALUE for MySQL prepared statement" );
			result.setFetchSize( Integer.MIN_VALUE );
		}
				
		int i = 1;
		log.log( Level.INFO, "\"{0}\" with {1}", new Object[] { sql, psFormatter } );
		for ( Iterator iterator = psFormatter.parameterIterator(); iterator.hasNext(); ) {
			FMData eachData = (FMData) iterator.next();
			FMBinaryInterface fmBinary = eachData.getFMBinary(context);
			// Binary data with at least one stream type is bound as a blob. Its length is the
			// available() count of a stream fetched separately from the one passed in. Everything
			// else is bound as its text.
			if ( fmBinary != null && !fmBinary.getStreamTypes(context).isEmpty() ) {
				InputStreamBlob blob = new InputStreamBlob( fmBinary.getBestInputStream(context), fmBinary.getBestInputStream(context).available() );
				result.setBlob( i++, blob );
			}
			else {
				result.setObject( i++, eachData.getStringData(context) );
			}
		}
		return result;
	}

	/**
	 * A null or unknown URL does nothing. The entry is removed from the map before close is
	 * called. activeConnection is cleared only when it is the connection being closed.
	 */
	void closeDatabase( String jdbcURL ) throws SQLException {
		Connection connection = null;
		if ( jdbcURL != null ) {
			connection = (Connection) connections.remove( jdbcURL );
		}
		if ( connection != null ) {
			connection.close();
			if ( connection == activeConnection ) {
				activeConnection = null;
			}
			System.out.println( "JDBCPlugin Closing connection to " + jdbcURL );
		}
	}

	/**
	 * Reuses a cached connection for the same URL and applies autoCommit again. Either way the
	 * connection becomes active. A failed connect leaves no active connection.
	 */
	void openDatabase( String jdbcURL, String username, String password, boolean autoCommit ) throws SQLException {
		Connection connection = (Connection) connections.get( jdbcURL );
		if ( connection == null ) {
			try {
				System.out.println( "JDBCPlugin Opening connection to " + jdbcURL );
				connection = DriverManager.getConnection( jdbcURL, username, password );
				connection.setAutoCommit( autoCommit );
			}
			catch( SQLException e ) {
				activeConnection = null;
				throw e;
			}
			connections.put( jdbcURL, connection );
		}
		else {
			connection.setAutoCommit( autoCommit );
		}
		
		activeConnection = connection; 
		
		try {
			DatabaseMetaData databaseMetaData = connection.getMetaData();
			// Generated-key support is re-read here, which also clears a flag forced on by an
			// earlier prepare failure.
			disableGeneratedKeys = !databaseMetaData.supportsGetGeneratedKeys();
		} catch (Throwable e) {
			log.log( Level.WARNING, "Error while inspecting database metadata " + connection.getMetaData(), e );
			disableGeneratedKeys = true;
		}
	}

	/**
	 * A key that starts with a digit is a column index: "2" reads column 2. "2nd" fails to parse
	 * and is looked up as a column name. An empty key throws from charAt.
	 */
	Object getValue( String key, int type ) throws SQLException {
		if ( currentResultSet == null ) {
			throw new IllegalStateException( "You must call jdbcPerformQuery before calling jdbcGetValue" );
		}
		if ( !hasCalledNext ) {
			currentResultSet.next();
			hasCalledNext = true;
		}

		Object result;
		if ( Character.isDigit( key.charAt( 0 ) ) ) {
			try {
				int index = Integer.valueOf( key ).intValue();
				result = getValueByIndex( index, type );
			}
			catch( NumberFormatException e ) {
				log.log( Level.WARNING, "Parameter \"" + key + "\" starts with a digit, but isn't a valid integer.  Falling back to text" );
				result = getValueByColumnName( key, type );
			}
		}
		else {
			result = getValueByColumnName( key, type );
		}
		return result;
	}

	/**
	 * Type codes run from 0 for AUTO through TEXT 1, NUMBER 2, DATE 3, TIME 4 and TIMESTAMP 5 to
	 * CONTAINER 6.
	 */
	public static final int TYPE_AUTO = 0;
	public static final int TYPE_TEXT = TYPE_AUTO + 1;
	public static final int TYPE_NUMBER = TYPE_TEXT + 1;
	public static final int TYPE_DATE = TYPE_NUMBER + 1;
	public static final int TYPE_TIME = TYPE_DATE + 1;
	public static final int TYPE_TIMESTAMP = TYPE_TIME + 1;
	public static final int TYPE_CONTAINER = TYPE_TIMESTAMP + 1;

	
	/**
	 * Selects the typed getter for a 1-based column. CONTAINER reads the same way as AUTO, and a
	 * code outside 0 to 6 throws.
	 */
	private Object getValueByIndex(int index, int type) throws SQLException {
		switch (type) {
		case TYPE_AUTO:
			return currentResultSet.getObject( index );
		case TYPE_TEXT:
			return currentResultSet.getString( index );
		case TYPE_NUMBER:
			return currentResultSet.getBigDecimal( index );
		case TYPE_DATE:
			return currentResultSet.getDate( index );
		case TYPE_TIME:
			return currentResultSet.getTime( index );
		case TYPE_TIMESTAMP:
			return currentResultSet.getTimestamp( index );
		case TYPE_CONTAINER:
			return currentResultSet.getObject( index );
		}
		
		throw new IllegalArgumentException( "Unknown type " + type );
	}
	
	/**
	 * Same mapping as getValueByIndex, but looking columns up by label.
	 */
	private Object getValueByColumnName(String columnName, int type) throws SQLException {
		switch (type) {
		case TYPE_AUTO:
			return currentResultSet.getObject( columnName );
		case TYPE_TEXT:
			return currentResultSet.getString( columnName );
		case TYPE_NUMBER:
			return currentResultSet.getBigDecimal( columnName );
		case TYPE_DATE:
			return currentResultSet.getDate( columnName );
		case TYPE_TIME:
			return currentResultSet.getTime( columnName );
		case TYPE_TIMESTAMP:
			return currentResultSet.getTimestamp( columnName );
		case TYPE_CONTAINER:
			return currentResultSet.getObject( columnName );
		}
		
		throw new IllegalArgumentException( "Unknown type " + type );
	}

	/**
	 * Marks the cursor as moved so that the following getValue does not advance it again. Returns
	 * false once past the last row.
	 */
	boolean nextRow() throws SQLException {
		if ( currentResultSet == null ) {
			throw new IllegalStateException( "You must call jdbcPerformQuery before calling jdbcNextRow" );
		}
		boolean result = currentResultSet.next();
		hasCalledNext = true;
		return result;
	}

	String getTableNames() throws SQLException {
		// Null catalog, schema, pattern and types ask for every table. Column 3 of this result is
		// TABLE_NAME under the JDBC metadata layout.
		ResultSet tables = activeConnection.getMetaData().getTables( null, null, null, null );
		try {
			StringBuffer result = getValueList( tables, 3 );
			return result.toString();
		}
		finally {
			tables.close();
		}
	}

	/**
	 * Joins column index of every remaining row with "\n" and no trailing newline. Rows "a" and
	 * "b" give "a\nb", and no rows give an empty buffer.
	 */
	StringBuffer getValueList( ResultSet rs, int index ) throws SQLException {
		StringBuffer result = new StringBuffer();
		String concat = "";
		while( rs.next() ) {
			result.append( concat ).append( rs.getString( index ) );
			concat = "\n";
		}
		return result;
	}

	String getFieldNames( String table ) throws SQLException {
		// table is used as a name pattern across all catalogs and schemas. Column 4 of the result
		// is COLUMN_NAME.
		ResultSet columns = activeConnection.getMetaData().getColumns( null, null, table, null );
		StringBuffer result = getValueList( columns, 4 );
		return result.toString();
	}

	void addUrlToClassloader( URL url ) {
		// The system class loader can't take more URLs since Java 9, so each URL gets a loader of
		// its own, searched after the ones added before it.
		log.fine( "Loading JDBC Driver from URL " + url );
		driverClassLoader = new URLClassLoader( new URL[] { url }, driverClassLoader );
	}

	/**
	 * Loads the driver class through the added URLs and registers it with DriverManager. DriverManager
	 * only hands out drivers that its caller's class loader can see, so a DriverShim of this class
	 * loader stands in for it.
	 */
	void registerDriver( String driverName ) throws ClassNotFoundException {
		Class driverClass = Class.forName( driverName, true, driverClassLoader );
		try {
			// The driver needs a public no-argument constructor. Reflection, registration or cast
			// failures are rethrown as unchecked exceptions that name the driver.
			DriverManager.registerDriver( new DriverShim( (Driver) driverClass.getDeclaredConstructor().newInstance() ) );
		}
		catch( ReflectiveOperationException | SQLException | ClassCastException e ) {
			throw new RuntimeException( "Could not register JDBC driver " + driverName + ": " + e, e );
		}
	}

	void setAutoCommit( boolean autoCommit ) throws SQLException {
		if ( activeConnection == null ) {
			throw new IllegalStateException( "You must call jdbcOpenDatabase before calling jdbcSetAutoCommit" );
		}
		activeConnection.setAutoCommit( autoCommit );
	}

	/**
	 * Loaded by this class's loader, so DriverManager hands it out to callers here. Every method
	 * passes straight through to the wrapped driver.
	 */
	private static class DriverShim implements Driver {
		private final Driver driver;

		DriverShim( Driver driver ) {
			this.driver = driver;
		}

		public Connection connect( String url, Properties info ) throws SQLException {
			return driver.connect( url, info );
		}

		public boolean acceptsURL( String url ) throws SQLException {
			return driver.acceptsURL( url );
		}

		public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) throws SQLException {
			return driver.getPropertyInfo( url, info );
		}

		public int getMajorVersion() {
			return driver.getMajorVersion();
		}

		public int getMinorVersion() {
			return driver.getMinorVersion();
		}

		public boolean jdbcCompliant() {
			return driver.jdbcCompliant();
		}

		public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
			return driver.getParentLogger();
		}
	}

	/**
	 * The first call after a query fetches stmt's keys and moves to their first row. Later calls
	 * read that same row by index, as in "1", or by name. When there are no keys, stmt and the
	 * keys are dropped, so further calls return null until the next query.
	 */
	public Object getAutoInsertedKeyWithName( String key ) throws SQLException, FeedbackException {
		if ( disableGeneratedKeys ) {
			throw new FeedbackException( "Retrieval of generated keys is not supported with this database type" );
		}

		if ( generatedKeys == null ) {			
			if ( stmt == null ) {
				return null;
			}
			
			generatedKeys = stmt.getGeneratedKeys();			
			if( !generatedKeys.next() ) {
				generatedKeys = null;
				stmt = null;
				return null;
			}
		}

		Object result;
		if ( Character.isDigit( key.charAt( 0 ) ) ) {
			result = generatedKeys.getObject( Integer.valueOf( key ).intValue() );
		}
		else {
			result = generatedKeys.getObject( key );
		}
		log.log( Level.INFO, "Auto-generated key \'{0}\' has a value of {1}", new Object[] { key, result } );
		return result;
	}
	
	/**
	 * Callers share the cursor that getValue, nextRow and the import thread move.
	 */
	public ResultSet getCurrentResultSet() {
		return currentResultSet;
	}
}
