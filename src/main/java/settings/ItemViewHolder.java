/*
 * Caches a list row's icon and title views in the row's tag, so later binds of a recycled row skip
 * findViewById.
 */
package settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import smart.news.world.lite.R;

class ItemViewHolder
{

    ImageView icon;
    TextView title;

    ItemViewHolder()
    {
        super();
    }

    /**
     * The holder kept in the row's tag, made on the row's first use.
     */
    static ItemViewHolder of(View row)
    {
        ItemViewHolder holder = (ItemViewHolder) row.getTag();
        // A null tag means first use, so the views are looked up once and stored; later calls cast
        // the tag back, so the row's tag must hold nothing else.
        if (holder == null)
        {
            holder = new ItemViewHolder();
            holder.icon = row.findViewById(R.id.icon);
            holder.title = row.findViewById(R.id.title);
            row.setTag(holder);
        }
        return holder;
    }

}
