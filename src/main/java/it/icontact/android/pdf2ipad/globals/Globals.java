/*
 * Holds one app-wide string constant, ID_MONOGRAFIA, set to "0".
 */
package it.icontact.android.pdf2ipad.globals;

public class Globals {
    public static final String ID_MONOGRAFIA = "0";
}
