// Stand-in for com.baoyz.swipemenulistview.SwipeMenu (SwipeMenuListView library): the items a
// swiped row shows, made by the SwipeMenuCreator for that row's view type.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final List<SwipeMenuItem> _items = new ArrayList<>();
    private final int _viewType;

    SwipeMenu(int viewType) {
        _viewType = viewType;
    }

    public int getViewType() {
        return _viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        _items.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return _items;
    }
}
