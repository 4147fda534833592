/*
 * Gives the view a global layout listener. On each layout pass the listener reads the window's
 * visible frame and, when its bottom edge has moved, sets the view's height to it. While the soft
 * keyboard is open, this keeps the content above the keyboard.
 */
package org.peldevo.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 透明状态栏下adjustResize不起作用：软键盘显示时，使内容视图的高度等于窗口可见部分的高度
 */
public class AndroidBug54971Workaround {
    public static void assistActivity(View content) {
        // The instance stays alive only through the listener it registers.
        new AndroidBug54971Workaround(content);
    }

    private final View mChildOfContent;
    private int usableHeightPrevious;

    private AndroidBug54971Workaround(View content) {
        mChildOfContent = content;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The bottom edge is used rather than the visible height, because with a transparent
        // status bar the view starts at the top of the screen. If the keyboard covers everything
        // below 1120 px, the view becomes 1120 px tall.
        int usableHeightNow = r.bottom;
        // The check stops the loop: requestLayout triggers another global layout, which then finds
        // the same value and does nothing.
        if (usableHeightNow != usableHeightPrevious) {
            ViewGroup.LayoutParams layoutParams = mChildOfContent.getLayoutParams();
            layoutParams.height = usableHeightNow;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
