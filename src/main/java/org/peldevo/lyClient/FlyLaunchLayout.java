/*
 * A LinearLayout that fills itself with the layout_launch resource whichever of its four
 * constructors is used, so it can be placed in XML and shown or hidden as one launch overlay.
 */
package org.peldevo.lyClient;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class FlyLaunchLayout extends LinearLayout {

    public FlyLaunchLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public FlyLaunchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public FlyLaunchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FlyLaunchLayout(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated views become children of this layout instead of
        // being returned detached.
        inflater.inflate(R.layout.layout_launch,this,true);

    }

}
