// Stand-in for luseen SpaceNavigationView's SpaceOnClickListener, for this app's build and tests.
package com.luseen.spacenavigation;

public interface SpaceOnClickListener {
    void onCentreButtonClick();

    void onItemClick(int itemIndex, String itemName);

    void onItemReselected(int itemIndex, String itemName);
}
