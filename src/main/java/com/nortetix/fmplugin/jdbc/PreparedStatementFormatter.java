package com.nortetix.fmplugin.jdbc;

import com.nortetix.fmkit.types.FMData;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *	A simple formatter implementation which stores parameters of a prepared
 *	statement for later retrieval. Objects which are passed through this 
 *	formatter get translated into "?" bindings. The actual parameter values
 *	can be retrieved via parameterIterator().
 *	
 *	@see #parameterIterator()
 */
public class PreparedStatementFormatter extends Format
{
	private List parameters = new LinkedList() ;
	
	
	@Override
	public StringBuffer format( Object object, StringBuffer stringBuffer, FieldPosition fieldPosition ) {
		assert(object instanceof FMData) ;
		
		parameters.add(object) ;
		return stringBuffer.append("?") ;
	}

	@Override
	public Object parseObject( String string, ParsePosition parsePosition ) {
		throw new java.lang.AbstractMethodError(
			  "com.nortetix.fmplugin.jdbc.PreparedStatementFormatter.parseObject method not implemented.");
	}

	public Iterator parameterIterator() {
		return this.parameters.iterator() ;
	}
	
	
	/**
	 * @return a java.lang.String reprsentation of the classes values
	 * which were passed through this Formatter.  Strings longer than
	 * 100 characters are truncated and the value shortened to signify
	 * a longer value was present. Values are separated by commas and
	 * enclosed in quotes.
	 * 
	 * Example:  "Bindings: ["221", "567", "12-JUN-98"]
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer("Bindings: [") ;
		String delim = "\"" ;
		
		for (Iterator iterator = parameters.iterator(); iterator.hasNext();) {
			Object each = iterator.next();
			String eachString = String.valueOf(each) ;
			result.append(delim) ;
			if (eachString.length() > 100) {
				result.append(eachString.substring(0,97)).append("...") ;
			} else {
				result.append(eachString) ;
			}
			delim = "\", \"" ;
		}
		
		result.append("\"]") ;
		
		return result.toString() ;
	}
	
}
