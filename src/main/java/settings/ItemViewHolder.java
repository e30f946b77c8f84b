package settings;

import android.widget.ImageView;
import android.widget.TextView;

class ItemViewHolder
{

    ImageView icon;
    TextView title;

    ItemViewHolder()
    {
        super();
    }

}
