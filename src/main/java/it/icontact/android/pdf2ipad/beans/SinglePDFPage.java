/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package it.icontact.android.pdf2ipad.beans;

public class SinglePDFPage {
}
