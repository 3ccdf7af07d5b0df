/*
 * Shows a list of ButtonItem rows in a RecyclerView, each with a label, an icon-font glyph in one
 * shared text colour, and a divider tinted with one shared background colour. onCreateViewHolder
 * inflates a row and caches its three views in ItemHolder, and onBindViewHolder fills them for
 * each position. When a listener has been set, taps and long presses on a row are passed to it.
 * The check for a listener happens at bind time, so only rows bound after setListener get click
 * handlers.
 */
package app.ui.downlist;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dcloud.ONHJPVKBG.R;
import com.myapp.utils.IconFontUtils;
import com.myapp.wrap.config.ButtonItem;

import java.util.List;

public class DownlistAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<ButtonItem> items;
    private int textColor;
    private int backgroundColor;
    private DownlistItemListener listener;
    /**
     * Holds the row's views, found once per inflated row, so that binding a recycled row does not
     * repeat the findViewById lookups.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private TextView iconView;
        private View divider;
        public ItemHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.downlist_itemtext);
            this.iconView = itemView.findViewById(R.id.downlist_itemicon);
            this.divider =  itemView.findViewById(R.id.downlist_divider);
        }
    }
    /**
     * Keeps the given list itself, so getItemCount and binding always read its current contents.
     */
    public DownlistAdapter(Context context, List<ButtonItem> items,int textColor,int backgroundColor) {
        this.context = context;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.items = items;
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ButtonItem item = this.items.get(position);
        ItemHolder h = (ItemHolder) holder;
        h.textView.setText(item.label);
        //使用字体图标
        String string = IconFontUtils.getFontString(item.icon);
        Spanned spanned = Html.fromHtml(string);
        h.iconView.setText(spanned);
        h.textView.setTextColor(this.textColor);
        h.iconView.setTextColor(this.textColor);
        h.divider.setBackgroundColor(this.backgroundColor);
        //如果是最后一个元素，隐藏掉分隔线
        if (position == this.items.size() - 1) {
            h.divider.setVisibility(View.INVISIBLE);
        } else {
            h.divider.setVisibility(View.VISIBLE);
        }
        // The handlers call getLayoutPosition when clicked instead of capturing position, so a row
        // that has moved since binding reports where it sits now.
        if (this.listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView, pos);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    listener.onItemLongClick(holder.itemView, pos);
                    // Returning false leaves the long press unconsumed, so the view's normal
                    // long-click handling can still run after the listener.
                    return false;
                }
            });
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        View v = inflater.inflate(R.layout.downlist_item,parent,false);
        ItemHolder holder = new ItemHolder(v);
        return holder;
    }
    /**
     * Only rows bound after this call pick up the listener, so set it before the list is shown or
     * rebind the rows afterwards.
     */
    public void setListener(DownlistItemListener listener) {
        this.listener = listener;
    }
}
