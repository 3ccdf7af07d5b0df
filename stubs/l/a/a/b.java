// Stand-in for the bottom-sheet dialog library l.a.a (not served by any registry; shrunk
// names kept as called): one clicked item of the dialog.
package l.a.a;

public class b {
    private final int id;
    private final int index;

    public b(int id, int index) {
        this.id = id;
        this.index = index;
    }

    /** The menu item's id. */
    public int a() {
        return id;
    }

    /** The item's index in the menu it came from. */
    public int b() {
        return index;
    }
}
