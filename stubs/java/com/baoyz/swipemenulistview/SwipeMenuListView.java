// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (SwipeMenuListView library): a ListView
// whose row, swiped to the left, shows the buttons the SwipeMenuCreator made for it, in a popup over
// the row's right end. A tap on a button calls the OnMenuItemClickListener with the row's adapter
// position (headers not counted), the menu and the button's index; the menu closes unless the
// listener returns true. A new touch on the list closes an open menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private final int _touchSlop;
    private SwipeMenuCreator _menuCreator;
    private OnMenuItemClickListener _onMenuItemClickListener;
    private float _downX;
    private float _downY;
    private PopupWindow _menuWindow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        _menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        _onMenuItemClickListener = listener;
    }

    /**
     * Sees the whole gesture, even when a row's own views take the touches. A swipe is a move from
     * down to up, to the left, longer than the touch slop and more across than along the list; the
     * list gets a cancel instead of its up, so the row is not clicked.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _downX = ev.getX();
            _downY = ev.getY();
            closeMenu();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - _downX;
            float dy = ev.getY() - _downY;
            if (dx < -_touchSlop && Math.abs(dx) > Math.abs(dy) && openMenu(pointToPosition((int) _downX, (int) _downY))) {
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean openMenu(int listPosition) {
        ListAdapter adapter = getAdapter();
        if (_menuCreator == null || adapter == null || listPosition == INVALID_POSITION) return false;
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        final int position = listPosition - getHeaderViewsCount();
        if (position < 0 || position >= adapter.getCount()) return false;

        final SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
        _menuCreator.create(menu);
        if (menu.getMenuItems().isEmpty()) return false;

        View row = getChildAt(listPosition - getFirstVisiblePosition());
        LinearLayout buttons = new LinearLayout(getContext());
        int width = 0;
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            Button button = new Button(getContext());
            if (item.background != 0) button.setBackgroundResource(item.background);
            button.setText(item.title);
            if (item.titleSize > 0) button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            button.setTextColor(item.titleColor);
            if (item.icon != 0) button.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
            button.setGravity(Gravity.CENTER);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean keepOpen = _onMenuItemClickListener != null
                            && _onMenuItemClickListener.onMenuItemClick(position, menu, index);
                    if (!keepOpen) closeMenu();
                }
            });
            buttons.addView(button, new LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.MATCH_PARENT));
            width += item.width;
        }
        _menuWindow = new PopupWindow(buttons, width, row.getHeight());
        _menuWindow.showAsDropDown(row, row.getWidth() - width, -row.getHeight());
        return true;
    }

    private void closeMenu() {
        if (_menuWindow != null) _menuWindow.dismiss();
        _menuWindow = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        closeMenu();
        super.onDetachedFromWindow();
    }
}
