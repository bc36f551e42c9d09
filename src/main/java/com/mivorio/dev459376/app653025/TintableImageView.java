/*
 * An ImageView that reads a tint attribute as a ColorStateList. It applies the color for the
 * view's current drawable state as a color filter. When the drawable state changes, it reapplies
 * the color if the list is stateful.
 */
package com.mivorio.dev459376.app653025;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    /**
     * SRC_IN keeps the drawable's alpha shape and swaps its pixels for the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private ColorStateList tint;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tint != null) {
            // 0 is the fallback when no state matches; as an ARGB value it is fully transparent.
            int color = tint.getColorForState(getDrawableState(), 0x000000);
            setColorFilter(color, tintMode);
        }
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context == null) {
                return;
            }

            TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            // A resource reference is resolved through AppCompatResources; an inline color value
            // goes through getColorStateList instead.
            int resourceId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);

            if (resourceId != 0) {
                tint = AppCompatResources.getColorStateList(context, resourceId);
            } else {
                tint = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
            }

            typedArray.recycle();
            applyTint();
        } catch (Resources.NotFoundException ignored) {
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists can change color with state, so static tints are applied once, in
        // applyStyle.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }
}
