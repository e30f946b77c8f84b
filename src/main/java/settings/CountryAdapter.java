/*
 * Backs a searchable country list with a list of indexes into the fixed countries array. The
 * filter computes a new index list off the main thread in performFiltering, then swaps it in and
 * refreshes the rows in publishResults. Because rows keep the original index, the flag array and
 * the item ids stay aligned with the country no matter how the list is narrowed.
 */
package settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import smart.news.world.lite.R;

/**
 * Rows with flag and name; an item is the country's text. The filter keeps the countries that
 * contain the search text, each with its own flag.
 */
public class CountryAdapter extends BaseAdapter implements Filterable
{

    private final Context context;
    private final String[] countries;
    private final TypedArray flags;
    // Indexes into countries of the rows shown
    private List<Integer> shown;

    public CountryAdapter(Context context, String[] countries, TypedArray flags)
    {
        this.context = context;
        this.countries = countries;
        this.flags = flags;
        // Every string contains the empty search, so the adapter starts out showing all countries
        // in their array order.
        this.shown = matching("");
    }

    private List<Integer> matching(String text)
    {
        // Both sides are lower-cased with Locale.ROOT, so matching does not depend on the device
        // language. For example, " Ger " becomes "ger" and matches "DE Germany".
        String search = text.trim().toLowerCase(Locale.ROOT);
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < countries.length; i++)
        {
            if (countries[i].toLowerCase(Locale.ROOT).contains(search))
                indexes.add(i);
        }
        return indexes;
    }

    @Override
    public int getCount()
    {
        return shown.size();
    }

    @Override
    public String getItem(int position)
    {
        return countries[shown.get(position)];
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the country's index in the full array, not its row position, so it stays the
        // same for a country across searches.
        return shown.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_item, parent, false);
        ItemViewHolder holder = ItemViewHolder.of(row);
        // The flag is looked up by the same original index as the name. After "ger" leaves only
        // Germany at row 0, the row still shows Germany's flag rather than the first flag in the
        // array.
        holder.icon.setImageDrawable(flags.getDrawable(shown.get(position)));
        holder.title.setText(getItem(position));
        return row;
    }

    // One filter for the adapter, so its searches run in turn and the newest result shows last
    private final Filter filter = new Filter()
    {
        @Override
        protected FilterResults performFiltering(CharSequence text)
        {
            FilterResults results = new FilterResults();
            // A null constraint is treated like an empty search and restores the full list.
            List<Integer> indexes = matching(text == null ? "" : text.toString());
            results.values = indexes;
            results.count = indexes.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence text, FilterResults results)
        {
            // This runs on the main thread. The list is replaced whole rather than edited in
            // place, and notifyDataSetChanged must follow so the ListView re-reads getCount and
            // the rows.
            shown = (List<Integer>) results.values;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter()
    {
        return filter;
    }

}
