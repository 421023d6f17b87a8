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

	/**
	 * Gives back the two rows of a heading that got no rows under it (the services panels call it
	 * with the heading's spacer row and 0): deletes that row and the heading's row above it, so
	 * the next heading is inserted where this one was.
	 */
	public void b(int row, double size) {
		deleteRow(row);
		deleteRow(row - 1);
	}
}
