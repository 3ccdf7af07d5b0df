// Stand-in for a bottom-sheet dialog library (not served by any registry): a dialog at the
// bottom of the screen showing a menu's visible items as a list, a horizontal row or a grid of
// 4 columns; views are built in code.
package bottomdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomDialog {
    private static final int COLUMNS = 4;

    private final Context context;
    private final List<MenuItem> items = new ArrayList<MenuItem>();
    private final List<Integer> indexes = new ArrayList<Integer>();
    private String title;
    private int layout;
    private int orientation = 1;
    private boolean cancelable = true;
    private int bgColor = Color.WHITE;
    private int textColor = Color.DKGRAY;
    private OnItemClickListener listener;
    private DialogInterface.OnCancelListener cancelListener;

    public BottomDialog(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** 0: list, 1: grid. */
    public void setLayout(int layout) {
        this.layout = layout;
    }

    /** 0: horizontal, 1: vertical. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** Background colour. */
    public void setBackgroundColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /** Takes the menu's visible items, each with its index in the menu. */
    public void setMenu(Menu menu, OnItemClickListener listener) {
        this.listener = listener;
        items.clear();
        indexes.clear();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                items.add(item);
                indexes.add(i);
            }
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /** Builds the dialog and shows it. */
    public void show() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setOnCancelListener(cancelListener);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(bgColor);
        int pad = dp(12);
        root.setPadding(pad, pad, pad, pad);
        if (title != null && !title.isEmpty()) {
            TextView head = new TextView(context);
            head.setText(title);
            head.setTextColor(textColor);
            head.setTextSize(16);
            head.setPadding(0, 0, 0, pad);
            root.addView(head);
        }
        boolean grid = layout == 1;
        boolean row = !grid && orientation == 0;
        LinearLayout line = null;
        if (row) {
            line = new LinearLayout(context);
            HorizontalScrollView scroll = new HorizontalScrollView(context);
            scroll.addView(line);
            root.addView(scroll);
        }
        for (int i = 0; i < items.size(); i++) {
            if (grid && i % COLUMNS == 0) {
                line = new LinearLayout(context);
                line.setWeightSum(COLUMNS);
                root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            View cell = itemView(dialog, items.get(i), indexes.get(i), !grid && !row);
            if (grid) {
                line.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            } else if (row) {
                line.addView(cell, new LinearLayout.LayoutParams(dp(80), ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                root.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(bgColor));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    // An item: icon beside the title in a list row, icon above the title otherwise.
    private View itemView(final Dialog dialog, final MenuItem item, final int index, boolean listRow) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(listRow ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        cell.setGravity(listRow ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(8), dp(10), dp(8), dp(10));
        if (item.getIcon() != null) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(item.getIcon());
            cell.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        }
        TextView text = new TextView(context);
        text.setText(item.getTitle());
        text.setTextColor(textColor);
        text.setGravity(Gravity.CENTER);
        text.setPadding(dp(8), dp(4), dp(8), 0);
        cell.addView(text);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(new BottomDialogItem(item.getItemId(), index));
                }
            }
        });
        return cell;
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
