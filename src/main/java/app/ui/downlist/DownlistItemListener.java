/*
 * Callbacks for taps and long presses on downlist rows, by row position.
 */
package app.ui.downlist;

import android.view.View;

public interface DownlistItemListener {
    void onItemClick(View view, int position);
    void onItemLongClick(View view,int position);
}
