/*
 * Holds the C2D_MESSAGE permission name as a constant that code can refer to.
 */
package com.dalsabex.hydetext;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.dalsabex.hydetext.permission.C2D_MESSAGE";
	}
}
