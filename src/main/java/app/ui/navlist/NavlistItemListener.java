/*
 * Receives tap and long-press events from navlist rows, with each row's position.
 */
package app.ui.navlist;

import android.view.View;

public interface NavlistItemListener {
    void onItemClick(View view, int position);
    void onItemLongClick(View view,int position);
}
