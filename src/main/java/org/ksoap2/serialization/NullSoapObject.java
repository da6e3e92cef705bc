package org.ksoap2.serialization;

/**
 * The NullSoapObject is used to represent soap nullables.
 */
public class NullSoapObject {
	
	/**
	 * Returns null rather than text, so callers printing this get null.
	 */
	@Override
	public String toString(){
		return null;
	}

}
