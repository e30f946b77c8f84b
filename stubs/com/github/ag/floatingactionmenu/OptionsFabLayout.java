// Stand-in for the FAB menu library com.github.ag.floatingactionmenu (not served by Maven Central),
// own code: a main button and, above it, a mini button for each item of the menu that the layout
// names in its "options_menu" attribute. A tap on the main button opens the mini buttons when they
// are closed and runs the app's click listener when they are open; a tap on a mini button hands its
// MenuItem to the selected-listener. isOptionsMenuOpened() tells whether they are open,
// closeOptionsMenu() closes them.
package com.github.ag.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class OptionsFabLayout extends LinearLayout {

    public interface OnMiniFabSelectedListener {
        void onMiniFabSelected(MenuItem item);
    }

    private final List<Button> miniFabs = new ArrayList<>();
    private OnClickListener mainFabListener;
    private OnMiniFabSelectedListener miniFabListener;
    private boolean open;

    public OptionsFabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        Menu menu = new PopupMenu(context, this).getMenu();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("options_menu".equals(attrs.getAttributeName(i)))
                new MenuInflater(context).inflate(attrs.getAttributeResourceValue(i, 0), menu);
        }
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            Button miniFab = new Button(context);
            miniFab.setText(item.getTitle());
            miniFab.setOnClickListener(v -> {
                if (miniFabListener != null)
                    miniFabListener.onMiniFabSelected(item);
            });
            miniFabs.add(miniFab);
            addView(miniFab);
        }
        Button mainFab = new Button(context);
        mainFab.setText("+");
        mainFab.setOnClickListener(v -> {
            if (!open)
                setOpen(true);
            else if (mainFabListener != null)
                mainFabListener.onClick(v);
        });
        addView(mainFab);
        setOpen(false);
    }

    private void setOpen(boolean open) {
        this.open = open;
        for (Button miniFab : miniFabs)
            miniFab.setVisibility(open ? VISIBLE : GONE);
    }

    public void setMainFabOnClickListener(OnClickListener listener) {
        mainFabListener = listener;
    }

    public void setMiniFabSelectedListener(OnMiniFabSelectedListener listener) {
        miniFabListener = listener;
    }

    public boolean isOptionsMenuOpened() {
        return open;
    }

    public void closeOptionsMenu() {
        setOpen(false);
    }
}
