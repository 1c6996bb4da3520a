// Stand-in for com.baoyz.swipemenulistview.SwipeMenuItem (SwipeMenuListView library): one button of
// a swipe menu.
package com.baoyz.swipemenulistview;

import android.content.Context;

public class SwipeMenuItem {

    int background;
    int width;
    String title;
    int titleSize;
    int titleColor;
    int icon;

    public SwipeMenuItem(Context context) {
    }

    /** A drawable or colour resource. */
    public void setBackground(int resId) {
        background = resId;
    }

    /** In pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** In sp. */
    public void setTitleSize(int size) {
        titleSize = size;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public void setIcon(int resId) {
        icon = resId;
    }
}
