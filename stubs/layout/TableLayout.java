/*
 * Stand-in: the code names the Clearthought TableLayout as layout.TableLayout. This class is
 * the served info.clearthought.layout.TableLayout under that name, plus the two short-named
 * row methods that the panels call.
 */
package layout;

public class TableLayout extends info.clearthought.layout.TableLayout {

	public TableLayout() {
		super();
	}

	public TableLayout(double[][] size) {
		super(size);
	}

	/** Inserts a row of the given size before row index (the panels add their rows one by one). */
	public void d(int row, double size) {
		insertRow(row, size);
	}

	/** Sets the size of an existing row (0 hides a row that was given back). */
	public void b(int row, double size) {
		setRow(row, size);
	}
}
