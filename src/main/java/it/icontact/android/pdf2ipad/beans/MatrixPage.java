package it.icontact.android.pdf2ipad.beans;

/**
 * Un risultato della ricerca: pagina (x, da 1), posizione (y) e miniatura della pagina.
 */
public class MatrixPage {

	private int x;
	private int y;
	private String image;

	public MatrixPage(int x, int y, String image) {
		this.x = x;
		this.y = y;
		this.image = image;
	}

	public int getX() {
		return x;
	}

	public String getImage() {
		return image;
	}
}
