/*
 * Adapts a list of SiteGroup objects to an ExpandableListView. Each group row shows its category
 * name and each child row shows a site name. Both row kinds are built by one helper from the same
 * layout. The list is read live, so callers that change it must notify the adapter themselves.
 */
package settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import model.NewsSite;
import model.SiteGroup;

import java.util.List;

import smart.news.world.lite.R;

/**
 * The drawer's list: a group per site group, shown by its category's name, and a child per site,
 * shown by its name.
 */
public class SiteListAdapter extends BaseExpandableListAdapter
{

    private final Context context;
    private final List<SiteGroup> groups;

    public SiteListAdapter(Context context, List<SiteGroup> groups)
    {
        this.context = context;
        this.groups = groups;
    }

    /**
     * Groups and children share drawer_row, so a recycled view of either kind can be refilled by
     * setting only its title.
     */
    private View rowWithTitle(View convertView, ViewGroup parent, String title)
    {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.drawer_row, parent, false);
        ItemViewHolder.of(row).title.setText(title);
        return row;
    }

    @Override
    public int getGroupCount()
    {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return groups.get(groupPosition).getSites().size();
    }

    @Override
    public SiteGroup getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    @Override
    public NewsSite getChild(int groupPosition, int childPosition)
    {
        return groups.get(groupPosition).getSites().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Ids are plain positions, which is why hasStableIds returns false. Child ids repeat
        // across groups, so child 0 of every group has id 0.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        return rowWithTitle(convertView, parent, getGroup(groupPosition).getCategory().getName());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent)
    {
        return rowWithTitle(convertView, parent, getChild(groupPosition, childPosition).getName());
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Every site row is selectable, so taps on children reach the list's child click listener.
        return true;
    }

}
