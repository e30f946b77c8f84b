/*
 * Shows MenuItemData rows in the row_item layout, reusing recycled rows. The dialogs that use it
 * read the label back through getItem.
 */
package settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import model.MenuItemData;

import java.util.List;

import smart.news.world.lite.R;

/**
 * Rows with icon and label for the long-press dialogs.
 */
public class MenuItemAdapter extends ArrayAdapter<MenuItemData>
{

    public MenuItemAdapter(Context context, List<MenuItemData> items)
    {
        // The layout passed to super is not used to build views, because getView below inflates
        // and fills the rows itself.
        super(context, R.layout.row_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_item, parent, false);
        // The holder supplies the row's icon and title views, whether the row was just inflated or
        // recycled.
        ItemViewHolder holder = ItemViewHolder.of(row);
        MenuItemData item = getItem(position);
        holder.icon.setImageResource(item.getIconResId());
        holder.title.setText(item.getLabel());
        return row;
    }

}
