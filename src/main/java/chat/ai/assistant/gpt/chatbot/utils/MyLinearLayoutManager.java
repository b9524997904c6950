package chat.ai.assistant.gpt.chatbot.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Every override only calls the LinearLayoutManager method with unchanged arguments and returns
 * its result, so this class behaves exactly like its base.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {
    /**
     * i and z are passed through as orientation and reverse-layout, in that order.
     */
    public MyLinearLayoutManager(Context context, int i, boolean z) {
        super(context, i, z);
    }

    /**
     * The four-argument form reads its settings from XML attributes.
     */
    public MyLinearLayoutManager(Context context, AttributeSet attributeSet, int i,
                                 int i2) {
        super(context, attributeSet, i, i2);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return super.supportsPredictiveItemAnimations();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    @Override
    public void scrollToPosition(int i) {
        super.scrollToPosition(i);
    }

    @Override
    public int scrollVerticallyBy(int i, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.scrollVerticallyBy(i, recycler, state);
    }
}
