/*
 * Holds the name of the app's C2D_MESSAGE permission, prefixed by its application ID.
 */
package it.icontact.android.pdf2ipad;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "it.icontact.android.pdf2ipad.itinerarieluoghi.permission.C2D_MESSAGE";
	}
}
