/*
 * Declares one permission name string as a constant for reference.
 */
package com.fenvimex.caesar;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.fenvimex.caesar.permission.C2D_MESSAGE";
	}
}
