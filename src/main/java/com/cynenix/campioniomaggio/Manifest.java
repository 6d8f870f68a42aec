/*
 * Declares this package's cloud-to-device message permission name as a constant.
 */
package com.cynenix.campioniomaggio;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.cynenix.campioniomaggio.permission.C2D_MESSAGE";
	}
}
