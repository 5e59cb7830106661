package com.daldatix.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Turns license properties into the bytes that are signed, and back.
 */
class Utils {

	static byte[] serialize(Properties properties) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			properties.store(out, null);
		} catch (IOException e) {
			// a ByteArrayOutputStream does not fail
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static Properties deserialize(byte[] bytes) throws IOException {
		Properties properties = new Properties();
		properties.load(new ByteArrayInputStream(bytes));
		return properties;
	}
}
