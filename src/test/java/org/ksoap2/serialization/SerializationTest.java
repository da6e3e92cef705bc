package org.ksoap2.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SerializationTest {
	@Test
	public void aNullSoapObjectPrintsNullAndAnAttributeIsAProperty() {
		assertNull(new NullSoapObject().toString());
		assertEquals("null", "" + new NullSoapObject());
		assertTrue(PropertyInfo.class.isAssignableFrom(AttributeInfo.class));
	}
}
