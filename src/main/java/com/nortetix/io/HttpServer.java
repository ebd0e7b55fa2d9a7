package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class HttpServer
{
	private static final Logger log = Logger.getLogger(HttpServer.class.getName());
	
  private Socket  theSocket ;
  private Map     headerMap = null ;
  private Map     parameterMap = null ;
  private int     timeout = 0 ;
  private String  responseHeader = null ;
  private String  mimeType ;
  private InputStream  responseStream ;
  private long    contentLength = 0 ;
  private BufferedInputStream       in = null ;
  private Map customResponseHeaders ;
  private String statusMessage = "200 OK" ;
  private boolean headersWritten ;

/**
  Creates a new instance of HttpServer.
   Note: The fullResponseHeader string sets the entire response header,
   but if there is anything in the customResponseHeaders variable, it will
   be ignored.
   @param  input  a socket for the HTTP server to read and write to.
*/
public HttpServer( Socket input )
{
  theSocket = input ;
}

/**
   Sets the socket read timeout in milliseconds used while reading the request.
   0 leaves the socket's timeout unchanged.
 */
public void setTimeout( int milliseconds )
{
  timeout = milliseconds ;
}

public Map getParameters()
{
	this.readRequest() ;
	return this.parameterMap ;
}

public Map getHeaders()
{
	this.readRequest() ;
	return this.headerMap ;
}

public String getUsername()
{
	System.out.println("Does nothing yet") ;
	return "" ;
}

public String getPassword()
{
	return "" ;
}

public BufferedInputStream getInputStream() throws IOException
{
	if (this.in == null) {
		this.in = new BufferedInputStream(this.theSocket.getInputStream()) ;
	}
	
	return this.in ;
}

public void setMimeType(String mimeType)
{
	this.mimeType = mimeType ;
}

public void setResponseStream(InputStream responseStream)
{
	this.responseStream = responseStream ;
}

public void setContentLength(long contentLength)
{
	this.contentLength = contentLength ;
}

public void setResponseString(String responseString) 
{
	if (responseString == null) {
		responseString = "" ;
	}
	byte[] responseBytes = responseString.getBytes() ;
	this.setResponseStream(new ByteArrayInputStream(responseBytes)) ;
	this.setContentLength(responseBytes.length) ;
}

public void sendResponse() throws IOException
{
	OutputStream out = null ;
	try {
		out = this.getOutputStream() ;
		if (this.responseStream != null) {
			IOUtils.writeInputToOutput(this.responseStream,out,65536) ;
			this.responseStream.close() ;
		}
	} finally {
		if (out != null) {
			out.close() ;
		}
		
		this.close() ;
	}
	
}

public void sendMissingResponse()  throws IOException
{
	OutputStream out = null ;
	try {
		out = this.theSocket.getOutputStream() ;
		String missingMessage = "HTTP/1.1 404 NotFound\r\n" +
													  "Connection: close\r\n" +
													  "Content-Type: text/html; charset=iso-8859-1\r\n" +
													  "Content-Length: 0\r\n\r\n" ;
		
		out.write(missingMessage.getBytes()) ;
	} finally {
		if (out != null) {
			out.close() ;
		}
		this.close() ;
	}
}

public void sendNoResponse()  throws IOException
{
	OutputStream out = null ;
	try {
		out = this.theSocket.getOutputStream() ;
		String missingMessage = "HTTP/1.1 204 No Response\r\n" +
														"Content-Length: 0\r\n\r\n" ;
		
		out.write(missingMessage.getBytes()) ;
	} finally {
		if (out != null) {
			out.close() ;
		}
		this.close() ;
	}
}

public void close() throws IOException
{
	if (this.in != null) {
		this.in.close() ;
	}
	this.theSocket.close() ;
}

/**
	Returns the socket's OutputStream, writing the response header to it first
	if the header has not been written yet.
 */
public OutputStream getOutputStream() throws IOException
{
	OutputStream out = this.theSocket.getOutputStream() ;
	if (!this.headersWritten) {
		out.write(this.responseHeader().getBytes()) ;
		this.headersWritten = true ;
	}
	
	return out ;
}

public void closeSocket() throws IOException
{
	this.theSocket.close() ;
}

public void setFullResponseHeader(String header)
{
	this.responseHeader = header ;
}

public void setResponseHeader(String headerKey, String headerValue)
{
  if (this.customResponseHeaders == null) {
    this.customResponseHeaders = new HashMap() ;
  }
  
	this.customResponseHeaders.put(headerKey, headerValue) ;
}

public String getMethod()
{
	return (String)this.getHeaders().get("method") ;
}

public String getPath()
{
	return (String)this.getHeaders().get("path") ;
}

public String getRequest()
{
	return (String)this.getHeaders().get("request") ;
}

public String getProtocol()
{
	return (String)this.getHeaders().get("protocol") ;
}

private String responseHeader()
{
	if (this.responseHeader != null) {
		return this.responseHeader ;
	}
	
	return this.defaultResponseHeader() ;
}

private String defaultResponseHeader()
{
	// Build the response
	StringBuffer  response = new StringBuffer() ;
	
	// Write response status line and headers
	response.append("HTTP/1.1 " + this.statusMessage + "\r\n") ;
	if ((this.getCustomResponseHeader("Content-Length") == null) && (this.contentLength > 0)) {
		response.append("Content-Length: " + this.contentLength + "\r\n") ;
	}
	if (this.getCustomResponseHeader("Content-Type") == null) {
		response.append("Content-Type: " + this.mimeType() + "\r\n") ;
	}
	
	// Write any other headers set on this HttpServer
	if (this.customResponseHeaders != null) {
		for (Iterator iterator = this.customResponseHeaders.keySet().iterator(); iterator.hasNext();) {
			String eachKey = (String)iterator.next();
			String eachValue = (String)this.customResponseHeaders.get(eachKey) ;
			response.append(eachKey + ": " + eachValue + "\r\n") ;
		}
	}
	response.append("\r\n") ;
	
	return response.toString() ;
}

public void setStatusCode(int code)
{
	// The status line needs the space after the code, even with no reason phrase
	this.statusMessage = String.valueOf(code) + " " ;
}

private Object getCustomResponseHeader(String key)
{
	if (this.customResponseHeaders == null)	return null ;
	
	return this.customResponseHeaders.get(key) ;
}

private String mimeType()
{
		if (this.mimeType != null) {
			return this.mimeType ;
		}
		
		return "text/html" ;
}

private void readRequest()
{
	if (this.parameterMap == null) {
	  // Headers set before the request was read are kept
	  if (this.customResponseHeaders == null) this.customResponseHeaders = new HashMap() ;
	  
		try {
		    // Prevent blocking indefinitely if the client doesn't send post data, even though provided headers say it should
		    if (this.timeout != 0)  this.theSocket.setSoTimeout(this.timeout) ;
		    
		    // Open a buffered inputstream and read headers first
		    this.in = new BufferedInputStream(this.theSocket.getInputStream()) ;
		    this.readHeaders(in) ;
		    
		    return ;
			
		} catch (SocketException err) {			
			System.out.println("Timed out waiting for socket!") ;
			err.printStackTrace() ;
			throw new IllegalStateException("Could not read the HTTP request", err) ;
		} catch (InterruptedIOException err) {
			System.out.println("Timed out waiting for socket!") ;
			err.printStackTrace() ;
			throw new IllegalStateException("Could not read the HTTP request", err) ;
		} catch (IOException err) {
			err.printStackTrace() ;
			throw new IllegalStateException("Could not read the HTTP request", err) ;
		} 
	}
}

private void readHeaders(BufferedInputStream stream) throws IOException
{
	this.headerMap = new HashMap() ;
	this.parameterMap = new HashMap() ;

	// Read headers -- can't use a buffered reader because post data starts immediately after headers
	ByteArrayOutputStream headerBytes = new ByteArrayOutputStream(600) ;
	byte[] delimiter = "\r\n\r\n".getBytes() ;
	IOUtils.writeInputToOutput(stream,headerBytes,delimiter) ;
	
	BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(headerBytes.toByteArray()))) ;
	
	// Read all the headers
	StringTokenizer st = null ;
	String eachLine = reader.readLine() ;
	if (eachLine == null) {
		throw new IOException("Empty HTTP request") ;
	}
	
	// Read method
	st = new StringTokenizer(eachLine," ") ;
	if (!st.hasMoreTokens()) {
		throw new IOException("No method specified in HTTP request: " + eachLine) ;
	} else {
		this.headerMap.put("method",st.nextToken()) ;
	}
	
	// Read path -- include raw file path in headerMap and parameters in parameterMap
	int marker ; 
	if (!st.hasMoreTokens()) {
		throw new IOException("No path specified in HTTP request: " + eachLine) ;
	} else {
		String request = st.nextToken() ;
		this.headerMap.put("request",request) ;
		
		if (!st.hasMoreTokens()) {
			throw new IOException("No protocol specified in HTTP request: " + eachLine) ;
		} else {
			this.headerMap.put("protocol",st.nextToken()) ;
		}
		
		if ((marker = request.indexOf('?')) == -1) {
			this.headerMap.put("path",request) ;
		} else {
			this.headerMap.put("path",request.substring(0,marker)) ;
			
			// Read parameters
			String queryString = request.substring(marker+1) ;
			this.addStringToParameterMap(queryString) ;
		}
	}
	
	String eachKey = null ;
	// The headers end with a blank line, or where the client stopped sending
	while( (eachLine = reader.readLine()) != null && eachLine.length() > 0 ) {
		try {
			if ( eachLine.startsWith("\t") ) {
				// Multiline entry -- keep going
				String partialValue = (String)this.headerMap.get(eachKey) ;
				this.headerMap.put(eachKey,partialValue + eachLine.substring(1)) ;
			} else {
				// This is a regular header
				marker = eachLine.indexOf(':') ;
				eachKey = eachLine.substring(0,marker).trim().toLowerCase() ;
				String eachValue = eachLine.substring(marker+1).trim() ;
				this.headerMap.put(eachKey,eachValue) ;
			}
		} catch (StringIndexOutOfBoundsException e) {
			log.warning(e.toString() + " while reading this line: " + eachLine);	
		} catch (RuntimeException e) {
			throw e ;
			
		}
	}
	
	// Check for post data as defined by the Content-Length header -- open stream as necessary
	String contentLengthString = (String)headerMap.get("content-length") ;
	if ( contentLengthString != null ) {
		int contentLength = Integer.valueOf(contentLengthString).intValue() ;
		if (contentLength < 0) {
			throw new IOException("Invalid Content-Length in HTTP request: " + contentLengthString) ;
		}
		
		// The buffer grows with the data actually received rather than with the announced length
		ByteArrayOutputStream postBytes = new ByteArrayOutputStream(Math.min(contentLength, 65536)) ;
		byte[] buffer = new byte[8192] ;
		// A single read may return fewer bytes than requested, so keep reading until done or end of stream
		int totalBytesRead = 0 ;
		while (totalBytesRead < contentLength) {
			int bytesRead = stream.read(buffer,0,Math.min(buffer.length,contentLength - totalBytesRead)) ;
			if (bytesRead == -1) break ;
			postBytes.write(buffer,0,bytesRead) ;
			totalBytesRead += bytesRead ;
		}
		String postString = new String(postBytes.toByteArray(),0,totalBytesRead) ;
		this.addStringToParameterMap(postString) ;
  }
}

private void addStringToParameterMap(String queryString)
{
	StringTokenizer st = new StringTokenizer(queryString,"&") ;
		while (st.hasMoreElements()) {
			String argument = (String)st.nextElement() ;
			String eachKey ;
			String eachValue ;
			int marker ;
			if ((marker = argument.indexOf('=')) == -1) {
				// Treat the whole string as a key with no value
				eachKey = IOUtils.decode(argument) ;
				eachValue = "" ;
			} else {
				// Treat the text leading up to the first = as the key, and the rest as the value
				eachKey = IOUtils.decode(argument.substring(0,marker)) ;
				eachValue = IOUtils.decode(argument.substring(marker+1)) ;
			}
			
			this.parameterMap.put(eachKey,eachValue) ;
		}
}

/**
 * 	For test purposes only
 */
public static void main(String[] args) throws Exception
{
	int whichPort = 4060 ;
	Socket ourSocket = new ServerSocket(whichPort).accept() ;
	HttpServer server = new HttpServer(ourSocket) ;
	server.setFullResponseHeader("HTTP/1.1 204 No Response\r\n\r\n") ;
	server.sendResponse() ;
}


}
