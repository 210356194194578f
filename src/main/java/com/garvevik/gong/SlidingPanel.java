/*
 * A LinearLayout that reads its duration from XML attributes and loads a fade animation in its
 * constructor. A parcelable saved state carries one visibility int, and an animation listener sets
 * the panel to GONE when an animation ends.
 */
package com.garvevik.gong;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * 
 * Internal sliding panel representation
 *
 */
public class SlidingPanel extends LinearLayout {

	/**
	 * Overwritten in the constructor by the styled attribute, which falls back to this same 300.
	 */
	private int duration = 300;

	private boolean hidden = false;

	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);
		// When duration is not set, the default of 300 applies.
		duration = styledAttrs.getInt(R.styleable.SlidingPanel_duration, 300);

		// Returns the TypedArray to the shared pool, so it must come after the last read from it.
		styledAttrs.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends BaseSavedState {
		int visibility;

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) {
			super(in);
			// Fields must be read in the order writeToParcel writes them: the superclass state
			// first, then the visibility int.
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE takes the panel out of layout, so its neighbours reclaim
			// the space once the animation ends.
			setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};
}
