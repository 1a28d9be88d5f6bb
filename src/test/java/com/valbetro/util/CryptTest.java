package com.valbetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CryptTest {

	@Test
	public void prefixCodesRoundTripAndKeepOneStoredForm() throws Exception {
		// MobileLocator stores codes encrypted, looks rows up by the encrypted form and decrypts
		// them back into map keys
		String e = Crypt.encrypt(Crypt.getKey(), "1351000");
		assertFalse(e.contains("1351000"));
		assertEquals(e, Crypt.encrypt(Crypt.getKey(), "1351000"));
		assertEquals("1351000", Crypt.decrypt(Crypt.getKey(), e));
	}
}
