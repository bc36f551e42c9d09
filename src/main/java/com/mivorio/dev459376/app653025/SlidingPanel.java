/*
 * A LinearLayout that keeps a fade animation, with its duration taken from the animationDuration
 * styled attribute. It also holds a listener that sets the panel to GONE when an animation ends.
 * SavedState adds an int visibility to the base view state when parcelling.
 */
package com.mivorio.dev459376.app653025;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    /**
     * The default here matches the fallback passed to getInt in the constructor.
     */
    private int animationDuration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        fadeAnimation = null;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // The duration comes from the animationDuration attribute, and is 300 when unset.
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);

        a.recycle();

        // The animation is loaded after the attribute is read, so setDuration overrides any
        // duration set in the animation resource.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(animationDuration);
    }

    /**
     * The superclass state is written first and then visibility, and read back in that same order;
     * the two orders must always match.
     */
    static class SavedState extends BaseSavedState
    {
        /**
         * Parcelable needs this static CREATOR to rebuild SavedState objects and arrays from a
         * Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SlidingPanel.SavedState createFromParcel(Parcel parcel)
            {
                return new SlidingPanel.SavedState(parcel);
            }

            public SlidingPanel.SavedState[] newArray(int size)
            {
                return new SlidingPanel.SavedState[size];
            }
        };
        int visibility;

        private SavedState(Parcel parcel)
        {
            super(parcel);
            this.visibility = parcel.readInt();
        }

        public void writeToParcel(Parcel parcel, int flags)
        {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.visibility);
        }
    }

    /**
     * Meant to be attached to a hiding animation; only the end event does anything.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation)
        {
            // With GONE the panel also stops taking layout space.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation)
        {
        }

        public final void onAnimationStart(Animation animation)
        {
        }
    };
}
