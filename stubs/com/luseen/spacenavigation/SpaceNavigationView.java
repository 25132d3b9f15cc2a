// Stand-in for luseen SpaceNavigationView, for this app's build and tests: a horizontal bar of icon items with a round centre button and count badges.
package com.luseen.spacenavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out equal-weight item cells in a horizontal row, with the round centre button inserted
 * after the first half (relayout). On every change, refresh recolours the icons, the names and the
 * centre background from selectedIndex. Tapping an unselected item selects it and calls
 * onItemClick; tapping the selected one calls only onItemReselected. Each addSpaceItem rebuilds
 * the whole row.
 */
public class SpaceNavigationView extends LinearLayout {
    private static final int CENTRE = -1;

    /** The views of one item: its cell, icon, name and badge. */
    private static final class Cell {
        SpaceItem item;
        FrameLayout root;
        ImageView icon;
        TextView name;
        TextView badge;
    }

    private final List<Cell> cells = new ArrayList<>();
    private final ImageView centreButton;
    private final GradientDrawable centreBackground = new GradientDrawable();
    private SpaceOnClickListener listener;
    private int selectedIndex = 0;
    private boolean iconOnly;
    private boolean centreSelectable;
    private boolean centreIconColorFilterEnabled = true;
    /**
     * These colours start from fixed values, and the AttributeSet goes only to LinearLayout,
     * whereas the library reads its own XML attributes for these colours.
     */
    private final int activeItemColor = Color.parseColor("#3F51B5");
    private final int inactiveItemColor = Color.parseColor("#9E9E9E");
    private int centreButtonColor = Color.parseColor("#3F51B5");
    private int activeCentreBackgroundColor = Color.parseColor("#3F51B5");
    private final int activeCentreIconColor = Color.WHITE;
    private int inactiveCentreIconColor = Color.WHITE;

    public SpaceNavigationView(Context context) {
        this(context, null);
    }

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpaceNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        centreBackground.setShape(GradientDrawable.OVAL);
        // This ImageView with an oval background stands in for the FloatingActionButton the
        // library uses as its centre button.
        centreButton = new ImageView(context);
        centreButton.setBackground(centreBackground);
        centreButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = dp(14);
        centreButton.setPadding(pad, pad, pad, pad);
        LayoutParams lp = new LayoutParams(dp(56), dp(56));
        lp.setMargins(dp(8), 0, dp(8), 0);
        centreButton.setLayoutParams(lp);
        centreButton.setOnClickListener(v -> {
            if (centreSelectable) {
                selectedIndex = CENTRE;
                refresh();
            }
            if (listener != null) listener.onCentreButtonClick();
        });
        relayout();
    }

    /** Accepted for compatibility; this stand-in keeps no state across recreations. */
    public void initWithSaveInstanceState(Bundle savedInstanceState) {
    }

    public void addSpaceItem(SpaceItem spaceItem) {
        Context context = getContext();
        Cell cell = new Cell();
        cell.item = spaceItem;
        cell.root = new FrameLayout(context);
        cell.root.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER);
        cell.icon = new ImageView(context);
        cell.icon.setImageResource(spaceItem.iconResId);
        column.addView(cell.icon, new LayoutParams(dp(24), dp(24)));
        cell.name = new TextView(context);
        cell.name.setText(spaceItem.name);
        cell.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        column.addView(cell.name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        cell.root.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        cell.badge = new TextView(context);
        cell.badge.setTextColor(Color.WHITE);
        cell.badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        cell.badge.setGravity(Gravity.CENTER);
        cell.badge.setMinWidth(dp(16));
        cell.badge.setPadding(dp(3), 0, dp(3), 0);
        cell.badge.setVisibility(GONE);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeLp.setMargins(dp(14), dp(4), 0, 0);
        cell.root.addView(cell.badge, badgeLp);

        int index = cells.size();
        cell.root.setOnClickListener(v -> onItemTapped(index));
        cells.add(cell);
        relayout();
    }

    public void setSpaceOnClickListener(SpaceOnClickListener spaceOnClickListener) {
        this.listener = spaceOnClickListener;
    }

    public void setSpaceBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setCentreButtonIcon(int iconResId) {
        centreButton.setImageResource(iconResId);
    }

    /** Background of the centre button while it is not selected. */
    public void setCentreButtonColor(int color) {
        centreButtonColor = color;
        refresh();
    }

    /** Background of the centre button while it is selected. */
    public void setActiveCentreButtonBackgroundColor(int color) {
        activeCentreBackgroundColor = color;
        refresh();
    }

    public void setInActiveCentreButtonIconColor(int color) {
        inactiveCentreIconColor = color;
        refresh();
    }

    /** When false, the centre icon keeps its own colours. */
    public void setCentreButtonIconColorFilterEnabled(boolean enabled) {
        centreIconColorFilterEnabled = enabled;
        refresh();
    }

    public void setCentreButtonSelectable(boolean selectable) {
        centreSelectable = selectable;
    }

    /** Selects the centre button without calling the listener. */
    public void setCentreButtonSelected() {
        if (!centreSelectable) {
            throw new IllegalStateException("Call setCentreButtonSelectable(true) first");
        }
        selectedIndex = CENTRE;
        refresh();
    }

    /** Hides the item names. */
    public void showIconOnly() {
        iconOnly = true;
        refresh();
    }

    public void showBadgeAtIndex(int itemIndex, int badgeText, int badgeColor) {
        TextView badge = cells.get(itemIndex).badge;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        background.setColor(badgeColor);
        badge.setBackground(background);
        badge.setText(String.valueOf(badgeText));
        badge.setVisibility(VISIBLE);
    }

    public void hideBadgeAtIndex(int itemIndex) {
        cells.get(itemIndex).badge.setVisibility(GONE);
    }

    private void onItemTapped(int index) {
        Cell cell = cells.get(index);
        if (index == selectedIndex) {
            if (listener != null) listener.onItemReselected(index, cell.item.name);
            return;
        }
        selectedIndex = index;
        refresh();
        if (listener != null) listener.onItemClick(index, cell.item.name);
    }

    /** Items of the first half, the centre button, then the second half. */
    private void relayout() {
        removeAllViews();
        int half = cells.size() / 2;
        for (int i = 0; i < cells.size(); i++) {
            if (i == half) addView(centreButton);
            addView(cells.get(i).root);
        }
        if (cells.size() == half) addView(centreButton);
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            int color = i == selectedIndex ? activeItemColor : inactiveItemColor;
            cell.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            cell.name.setTextColor(color);
            cell.name.setVisibility(iconOnly || TextUtils.isEmpty(cell.item.name) ? GONE : VISIBLE);
        }
        boolean centreActive = selectedIndex == CENTRE;
        centreBackground.setColor(centreActive ? activeCentreBackgroundColor : centreButtonColor);
        if (centreIconColorFilterEnabled) {
            centreButton.setColorFilter(centreActive ? activeCentreIconColor : inactiveCentreIconColor,
                    PorterDuff.Mode.SRC_IN);
        } else {
            centreButton.clearColorFilter();
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
