/*
 * A LinearLayout panel that shows or hides itself at the bottom of its parent, optionally with a
 * vertical slide. slide() is the only entry point: it checks the request against the shown flag,
 * pins the panel to the parent's bottom when showing, and builds an AnimationSet whose duration
 * comes from the animationDuration XML attribute. An animated hide hands the switch to GONE to
 * hideListener, which runs when the set ends.
 */
package com.fenrevik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * This class handles a single slider panel (which is sliding from the bottom) Use XML tag
 * SlidingPanel to use
 */
public class SlidingPanel extends LinearLayout {

	private int animationDuration = 300;

	/**
	 * Holds the last requested state, not what is on screen; slide() flips it before any animation
	 * starts, so a repeated identical call during an animation is ignored.
	 */
	private boolean shown = false;

	/**
	 * Only used for saving state
	 */
	static class SavedState extends BaseSavedState {
		int value;

		/**
		 * Reads the int after the superclass state, so writeToParcel must write the same fields in
		 * the same order.
		 */
		private SavedState(Parcel source) {
			super(source);
			value = source.readInt();
		}

		public static final Creator<SlidingPanel.SavedState> CREATOR = new Creator<SlidingPanel.SavedState>() {
			@Override
			public SlidingPanel.SavedState createFromParcel(Parcel source) {
				return new SlidingPanel.SavedState(source);
			}

			@Override
			public SlidingPanel.SavedState[] newArray(int size) {
				return new SlidingPanel.SavedState[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}
	}

	// Constructor
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Get the attributes
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 ms when the attribute is absent; field initializers run before this
		// body, so the later null initializer on fadeAnimation does not undo the load below.
		animationDuration = array.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		array.recycle();

		// Load animations
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

	}

	// Private data
	private Animation fadeAnimation = null;

	// Listeners
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			// The panel stays in layout for the whole slide-out and is removed only once the set
			// ends.
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}
	};

	// Show/hide panel
	public final void slide(boolean show, boolean animate) {
		if (show == shown) {
			return;
		}

		final Rect r = new Rect();
		// True if any part of the panel is on screen; hiding a panel that is not visible skips the
		// animation.
		boolean visible = getLocalVisibleRect(r);

		TranslateAnimation anim = null;
		AnimationSet set = new AnimationSet(true);

		shown = show;

		if (shown) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			setLayoutParams(layoutParams);
			setVisibility(View.VISIBLE);

			// Starts one panel height below its final place, e.g. a height of 120 slides from y =
			// +120 to 0.
			if (animate)
				anim = new TranslateAnimation(0, 0, getHeight(), 0);
		} else {
			if (animate && visible) {
				anim = new TranslateAnimation(0, 0, 0, getHeight());
				anim.setAnimationListener(hideListener);
				set.addAnimation(fadeAnimation);
			} else
				setVisibility(View.GONE);
		}

		if (animate && anim != null) {
			set.addAnimation(anim);
			set.setDuration(animationDuration);
			// setDuration on the set applies to every child, so the fade and the slide share one
			// duration and one ease-in curve.
			set.setInterpolator(new AccelerateInterpolator(1.0f));
			startAnimation(set);
		}
	}
}
