package chat.ai.assistant.gpt.chatbot.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Every override below forwards its arguments unchanged to RecyclerView and returns its result.
 * Layout, measuring, drawing, focus and scrolling therefore behave exactly as in the base class.
 */
public class MyRecyclerView extends RecyclerView {
    /**
     * This is the only constructor, so code creating the view directly must pass an AttributeSet;
     * the one-argument form does not exist here.
     */
    public MyRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean canScrollVertically(int i) {
        return super.canScrollVertically(i);
    }

    @Override
    public void childDrawableStateChanged(View view) {
        super.childDrawableStateChanged(view);
    }

    @Override
    public boolean drawChild(Canvas canvas, View view, long j) {
        return super.drawChild(canvas, view, j);
    }

    @Override
    public boolean getChildVisibleRect(View view, Rect rect, Point point) {
        return super.getChildVisibleRect(view, rect, point);
    }

    @Override
    public View getFocusedChild() {
        return super.getFocusedChild();
    }

    @Override
    public OnFocusChangeListener getOnFocusChangeListener() {
        return super.getOnFocusChangeListener();
    }

    @Override
    public float getTranslationY() {
        return super.getTranslationY();
    }

    @Override
    public float getY() {
        return super.getY();
    }

    @Override
    protected void measureChild(View view, int i, int i2) {
        super.measureChild(view, i, i2);
    }

    @Override
    protected void measureChildren(int i, int i2) {
        super.measureChildren(i, i2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onFocusChanged(boolean z, int i, Rect rect) {
        super.onFocusChanged(z, i, rect);
    }

    /**
     * Measuring and laying out children stay with RecyclerView, which hands child placement to the
     * attached LayoutManager.
     */
    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
    }

    @Override
    protected void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
    }

    @Override
    protected void onOverScrolled(int i, int i2, boolean z, boolean z2) {
        super.onOverScrolled(i, i2, z, z2);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int i, Rect rect) {
        return super.onRequestFocusInDescendants(i, rect);
    }

    @Override
    protected void onScrollChanged(int i, int i2, int i3, int i4) {
        super.onScrollChanged(i, i2, i3, i4);
    }

    @Override
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
    }

    @Override
    public boolean onStartNestedScroll(View view, View view2, int i) {
        return super.onStartNestedScroll(view, view2, i);
    }

    @Override
    protected boolean overScrollBy(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8,
                                   boolean z) {
        return super.overScrollBy(i, i2, i3, i4, i5, i6, i7, i8, z);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    /**
     * These calls are forwarded as is. RecyclerView routes scrollBy through its LayoutManager and
     * does not support scrollTo.
     */
    @Override
    public void scrollBy(int i, int i2) {
        super.scrollBy(i, i2);
    }

    @Override
    public void scrollTo(int i, int i2) {
        super.scrollTo(i, i2);
    }

    @Override
    public void setScrollX(int i) {
        super.setScrollX(i);
    }

    @Override
    public void setScrollY(int i) {
        super.setScrollY(i);
    }

    @Override
    public void setTranslationY(float f) {
        super.setTranslationY(f);
    }

    @Override
    public void setY(float f) {
        super.setY(f);
    }

    /**
     * The remaining overrides also just call super with the same arguments.
     */
    @Override
    public void scrollToPosition(int i) {
        super.scrollToPosition(i);
    }

    @Override
    public void onChildAttachedToWindow(View view) {
        super.onChildAttachedToWindow(view);
    }

    @Override
    public void smoothScrollBy(int i, int i2) {
        super.smoothScrollBy(i, i2);
    }

    @Override
    public void smoothScrollToPosition(int i) {
        super.smoothScrollToPosition(i);
    }

    @Override
    public void onScrolled(int i, int i2) {
        super.onScrolled(i, i2);
    }

    @Override
    public void stopScroll() {
        super.stopScroll();
    }
}
