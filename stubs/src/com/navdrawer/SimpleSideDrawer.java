// Small working replacement for the SimpleSideDrawer library (not served): a left menu behind the activity's
// content. Opening shows the menu and slides the content right beside it; closing hides the menu again.
package com.navdrawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer extends FrameLayout {

    /** Share of the drawer's width that the open menu takes. */
    private static final float MENU_WIDTH = 0.8f;

    private final FrameLayout behind;
    private final View above;
    private boolean open;

    /** Call after setContentView: the activity's content moves into the drawer, above the menu. */
    public SimpleSideDrawer(Activity activity) {
        super(activity);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        above = content.getChildAt(0);
        content.removeView(above);
        behind = new FrameLayout(activity);
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View setLeftBehindContentView(int layout) {
        behind.removeAllViews();
        View menu = LayoutInflater.from(getContext()).inflate(layout, behind, false);
        behind.addView(menu);
        return menu;
    }

    public void toggleLeftDrawer() {
        open = !open;
        int menuWidth = (int) (getWidth() * MENU_WIDTH);
        behind.getLayoutParams().width = open ? menuWidth : LayoutParams.MATCH_PARENT;
        behind.setVisibility(open ? View.VISIBLE : View.GONE);
        above.setTranslationX(open ? menuWidth : 0);
        behind.requestLayout();
    }
}
