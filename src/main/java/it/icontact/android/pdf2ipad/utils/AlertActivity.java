/*
 * Callback contract: an implementer reacts to an alert given by int type.
 */
package it.icontact.android.pdf2ipad.utils;

public interface AlertActivity {

    public void alert(int type);

}
