// Stand-in for a bottom-sheet dialog library (not served by any registry): the listener told
// which item was clicked.
package bottomdialog;

public interface OnItemClickListener {
    void onItemClick(BottomDialogItem item);
}
