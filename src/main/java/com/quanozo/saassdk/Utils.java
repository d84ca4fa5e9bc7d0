package com.quanozo.saassdk;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;

/**
 * The SDK's hidden values. The maker's build hides them from a reader (the AES key behind
 * CharTableBuilder's char table, the reader start message); this source holds neither them nor a
 * way to decode them, so the code that needs them runs without them.
 */
public class Utils {

	public static class CipherUtils {
		/** The text encoding of the device id that is encrypted: data, not a hidden value. */
		public static final Charset charset = StandardCharsets.UTF_8;

		/**
		 * The key that the maker's build makes from the char table string. The table is hidden and
		 * no decoder of it is written here, so no key is made: SdkUtils.getDeviceCode then keeps no
		 * stored device id and picks it anew on each call.
		 */
		public static Key generateKey(String tableString) throws InvalidKeyException {
			throw new InvalidKeyException("the device id key is hidden in the maker's build");
		}
	}

	public static class SecretKeyProvider {
		/** Hidden in the maker's build: no text of it is held here. */
		public static final String readerStartMessage = "";

		/** A debug log line, written like ViewerUtils.logInfo. */
		public static void log(String tag, String msg) {
			ViewerUtils.logInfo(tag, msg);
		}
	}
}
