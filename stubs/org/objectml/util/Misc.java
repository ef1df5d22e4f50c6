// Stand-in for the objectml utility library's Misc, which no registry serves: only what OAuthBean calls.
package org.objectml.util;

import java.io.InputStream;

public class Misc {
	public static InputStream getResourceStream(String name) throws ResourceNotFoundException {
		InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		if (is == null) throw new ResourceNotFoundException(name);
		return is;
	}
}
