package com.lanredex.tools;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class GMEncrypt {
	/**
	 * Base64 text to the UTF-8 string it encodes; bad Base64 throws IllegalArgumentException.
	 */
	public static String Base64Decoding(String s) {
		// Base64.DEFAULT accepts line breaks in the input; the bytes are read as UTF-8.
		return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
	}
}
