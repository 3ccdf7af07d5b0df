// Stand-in for a bottom-sheet dialog library (not served by any registry): one clicked item of
// the dialog.
package bottomdialog;

public class BottomDialogItem {
    private final int id;
    private final int index;

    public BottomDialogItem(int id, int index) {
        this.id = id;
        this.index = index;
    }

    /** The menu item's id. */
    public int getId() {
        return id;
    }

    /** The item's index in the menu it came from. */
    public int getIndex() {
        return index;
    }
}
