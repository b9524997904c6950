/*
 * A RecyclerView subclass whose overrides each call the parent method with the same arguments and
 * return its result. Drawing, measuring, focus and scrolling therefore all behave as in
 * RecyclerView. Only the two-argument constructor exists, so the view can be inflated from XML but
 * has no one-argument constructor for code.
 */
package chat.ai.assistant.gpt.chatbot.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {
    /**
     * LayoutInflater calls this constructor with the XML attributes.
     */
    public MyRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * A negative direction checks upward scrolling and a positive one downward.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return super.canScrollVertically(direction);
    }

    @Override
    public void childDrawableStateChanged(View child) {
        super.childDrawableStateChanged(child);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean getChildVisibleRect(View child, Rect r, Point offset) {
        return super.getChildVisibleRect(child, r, offset);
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
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    @Override
    protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Delegating keeps RecyclerView's own measuring, which hands off to the layout manager
        // when one is set.
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return super.onStartNestedScroll(child, target, nestedScrollAxes);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // Returns whether the scroll was clamped at a range edge, as View does.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    @Override
    public void scrollBy(int x, int y) {
        // Relative scroll in pixels, applied by the layout manager only on the axes it can scroll.
        super.scrollBy(x, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        // RecyclerView does not support absolute scrolling, so this call moves nothing;
        // scrollToPosition or scrollBy move the content.
        super.scrollTo(x, y);
    }

    @Override
    public void setScrollX(int value) {
        super.setScrollX(value);
    }

    @Override
    public void setScrollY(int value) {
        super.setScrollY(value);
    }

    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(translationY);
    }

    @Override
    public void setY(float y) {
        super.setY(y);
    }

    @Override
    public void scrollToPosition(int position) {
        // Jumps without animation through the layout manager's scrollToPosition, which
        // MyLinearLayoutManager also passes through.
        super.scrollToPosition(position);
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
    }

    @Override
    public void smoothScrollBy(int dx, int dy) {
        super.smoothScrollBy(dx, dy);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // Animated scroll that RecyclerView forwards to the layout manager.
        super.smoothScrollToPosition(position);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        // Hook run after each scroll step with the pixel deltas; the parent's version does
        // nothing.
        super.onScrolled(dx, dy);
    }

    @Override
    public void stopScroll() {
        // Halts any fling or smooth scroll that is in progress.
        super.stopScroll();
    }
}
