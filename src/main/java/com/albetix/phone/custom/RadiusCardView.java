/*
 * A CardView whose close slides it down by its own height over 250 ms and then calls the listener,
 * if one is set.
 */
package com.albetix.phone.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * The sheet's card. performCloseAnimation slides it down out of sight, then tells the listener.
 */
public class RadiusCardView extends CardView {

    public interface OnCloseListener {
        void onClose();
    }

    private OnCloseListener onCloseListener;

    public RadiusCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public void performCloseAnimation() {
        // The translation is not undone after the end action, so the card stays off screen.
        animate().translationY(getHeight()).setDuration(250).withEndAction(() -> {
            if (onCloseListener != null) {
                onCloseListener.onClose();
            }
        }).start();
    }
}
