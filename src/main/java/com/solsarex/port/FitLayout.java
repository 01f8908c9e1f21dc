package com.solsarex.port;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts a single child measured at the available width and scaled down
 * (to no less than half) so its height fits, then centred vertically.
 */
public class FitLayout extends ViewGroup {

    /**
     * Computed in onMeasure and applied in onLayout.
     */
    private float scale = 1f;

    public FitLayout(Context ctx) {
        super(ctx);
        setClipChildren(false);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        View child = getChildAt(0);
        int availW = MeasureSpec.getSize(wSpec);
        int availH = MeasureSpec.getSize(hSpec);
        int pl = getPaddingLeft(), pt = getPaddingTop(),
                pr = getPaddingRight(), pb = getPaddingBottom();
        int contentW = Math.max(0, availW - pl - pr);
        int contentH = Math.max(0, availH - pt - pb);
        // With no visible child, all available space is taken.
        if (child == null || child.getVisibility() == GONE) {
            setMeasuredDimension(availW, availH);
            return;
        }
        // measure at the content width with free height
        int freeSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY), freeSpec);
        int childH = child.getMeasuredHeight();
        // while the scaled child is taller than the space, shrink and
        // re-measure at the matching wider layout width
        scale = 1f;
        // Re-measuring wider can change the child's height, for example by reflowing text, so this
        // tries up to 4 times. There is 1px of tolerance, a floor of 0.5, and no pass at all
        // without a height. Example: contentH 600 and childH 900 give a scale of 0.667, and the
        // child is laid out 1.5x wide so its scaled width equals contentW.
        for (int i = 0; i < 4 && contentH > 0; i++) {
            if (!(scale * childH > contentH + 1)) break;
            scale = Math.max(0.5f, contentH / (float) childH);
            child.measure(MeasureSpec.makeMeasureSpec(Math.round(contentW / scale),
                    MeasureSpec.EXACTLY), freeSpec);
            childH = child.getMeasuredHeight();
        }
        // without a height, report the child's scaled height
        setMeasuredDimension(availW, availH <= 0 ? Math.round(childH * scale) : availH);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child == null) return;
        int childW = child.getMeasuredWidth();
        int childH = child.getMeasuredHeight();
        child.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + childW, getPaddingTop() + childH);
        // scale from the top-left corner and centre vertically
        child.setPivotX(0f);
        child.setPivotY(0f);
        child.setScaleX(scale);
        child.setScaleY(scale);
        float visibleH = childH * scale;
        float availH = b - t - getPaddingTop() - getPaddingBottom();
        child.setTranslationY(Math.max(0f, (availH - visibleH) / 2f));
    }
}
