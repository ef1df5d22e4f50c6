// Stand-in for the objectml utility library's exception, which no registry serves.
package org.objectml.util;

public class ResourceNotFoundException extends Exception {
	public ResourceNotFoundException(String name) {
		super(name);
	}
}
