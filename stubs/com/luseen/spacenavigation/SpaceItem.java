// Stand-in for luseen SpaceNavigationView's SpaceItem, for this app's build and tests: an item name and icon.
package com.luseen.spacenavigation;

public class SpaceItem {
    final String name;
    final int iconResId;

    public SpaceItem(String itemName, int itemIcon) {
        this.name = itemName;
        this.iconResId = itemIcon;
    }
}
