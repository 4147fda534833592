/*
 * Shows a full-screen slideshow of two drawables that the user swipes through, and closes itself
 * after the last one. onCreate registers this activity as both the view factory and the touch
 * listener of the ImageSwitcher. The switcher calls makeView to build its image views. onTouch
 * compares the x of a press with that of its release to move currentPosition back or forward, and
 * picks the slide animations for that direction.
 */
package org.peldevo.lyClient;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import org.peldevo.activity.FlyActivity;

public class ImageSwitcherActivity extends FlyActivity  implements  ViewSwitcher.ViewFactory,View.OnTouchListener   {
    private int[] imgIds;
    private ImageSwitcher mImageSwitcher;
    /**
     * Index into imgIds of the image on screen; it stays between 0 and imgIds.length - 1 because
     * onTouch only steps inside that range.
     */
    private int currentPosition = 0;
    private float downX;

    //FlyActivity的生命周期
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_switcher);

        imgIds = new int[] { R.drawable.index0, R.drawable.index1};

        mImageSwitcher = findViewById(R.id.imageSwitcher1);
        // The factory must be set before setImageResource, since the switcher needs it to create
        // the views that show the image.
        mImageSwitcher.setFactory(this);
        mImageSwitcher.setOnTouchListener(this);
        mImageSwitcher.setImageResource(imgIds[currentPosition]);

    }



    @Override
    public View makeView() {
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Kept so the release can be compared with it; a release at the same x, such as a
                // tap, changes nothing.
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float lastX = event.getX();
                // 往左侧滑动一个item，显示的是的当前的item的前一个,如果当前的item是第一个，则不往左滑动
                if (lastX > downX && currentPosition > 0) {
                    mImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.left_in));
                    mImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.right_out));
                    //实现点击一次切换一张图片
                    mImageSwitcher.setImageResource(imgIds[--currentPosition%imgIds.length]);
                }
                // 左侧滑动一个item，显示的是的当前的item的后一个,如果当前的item是最后一个，则关闭页面
                if (lastX < downX) {
                    // With two images, a left swipe at position 0 moves to 1, and a second left
                    // swipe at 1 closes the activity.
                    if (currentPosition < imgIds.length - 1) {
                        mImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.right_in));
                        mImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.left_out));
                        //实现点击一次切换一张图片
                         mImageSwitcher.setImageResource(imgIds[++currentPosition]);
                    }
                    else
                    {
                        finish();
                    }
                }
                break;
            default:
                break;
        }
        // Returning true consumes ACTION_DOWN, which is what lets this listener go on to receive
        // the matching ACTION_UP.
        return true;
    }



}
