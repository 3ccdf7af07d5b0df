/*
 * Shows a list of ButtonItem rows in a RecyclerView, each with a label, a drawable icon tinted
 * with the shared text colour, and a divider in the shared background colour. onCreateViewHolder
 * inflates navlist_item and caches its views in ItemHolder. onBindViewHolder looks up each icon
 * drawable by name, hides the divider of the last row, and, when a listener is set, forwards taps
 * and long presses with the row's current layout position.
 */
package app.ui.navlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dcloud.ONHJPVKBG.R;
import com.myapp.wrap.config.ButtonItem;

import java.util.List;

public class NavlistAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<ButtonItem> items;
    private int textColor;
    private int backgroundColor;
    private NavlistItemListener listener;
    /**
     * Caches the row's label, icon and divider views once per inflated row.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private ImageView iconView;
        private View divider;
        public ItemHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.bottom_navlist_text);
            this.iconView = itemView.findViewById(R.id.bottom_navlist_icon);
            this.divider =  itemView.findViewById(R.id.navlist_divider);
        }
    }
    /**
     * Stores the caller's list as is, and the item count and binding read it directly.
     */
    public NavlistAdapter(Context context, List<ButtonItem> items,int textColor,int backgroundColor) {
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
        //使用图标资源
        int resId = this.context.getResources().getIdentifier(item.icon, "drawable", this.context.getPackageName());
        h.iconView.setImageResource(resId);
        // The icon is tinted with the text colour so that it matches the label.
        h.iconView.setColorFilter(this.textColor);
        h.textView.setTextColor(this.textColor);
        h.divider.setBackgroundColor(this.backgroundColor);
        //如果是最后一个元素，隐藏掉分隔线
        if (position == this.items.size() - 1) {
            h.divider.setVisibility(View.INVISIBLE);
        } else {
            h.divider.setVisibility(View.VISIBLE);
        }
        if (this.listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind time, so
                    // it stays correct after items move.
                    int pos = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView, pos);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    listener.onItemLongClick(holder.itemView, pos);
                    // false lets the system's default long-press handling continue.
                    return false;
                }
            });
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View v = inflater.inflate(R.layout.navlist_item,parent,false);
        ItemHolder holder = new ItemHolder(v);
        return holder;
    }
    /**
     * The listener is checked during binding, so rows that are already bound keep their previous
     * handlers.
     */
    public void setListener(NavlistItemListener listener) {
        this.listener = listener;
    }
}
