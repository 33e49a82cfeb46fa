/*
 * A LinearLayout that reads a duration from its styled attributes and loads a fade animation. A
 * listener hides the panel when an animation it is attached to ends, and a saved-state type
 * carries a visibility value through a Parcel.
 */
package com.altaro.quranpak;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	private boolean open;
	private int duration;
	private Animation slideAnimation;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		open = false;
		duration = 300;
		slideAnimation = null;
		
		TypedArray attrsArray = context.obtainStyledAttributes(attrs, LibraryResources.Styleable.SlidingPanel, 0, 0);
		
		// Reads index 0 of the SlidingPanel styleable; 300 is used when the attribute is absent.
		duration = attrsArray.getInt(0, 300);
	    
	    // recycle returns the TypedArray for reuse, so it must not be read after this line.
	    attrsArray.recycle();

		slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	    
	    String message = null;
	    
	    message = "SlidingPanel construct isOpen: " + open;
	}
	
	 /**
	  * Sets the panel to GONE when an animation it listens to finishes, so the panel no longer
	  * takes layout space.
	  */
	 Animation.AnimationListener animationListener = new Animation.AnimationListener() {
	        @Override
	        public final void onAnimationStart(Animation animation){
	        	
	        }

	        @Override
	        public final void onAnimationRepeat(Animation animation){
	        	
	        }

	        @Override
	        public final void onAnimationEnd(Animation animation){
	        	setVisibility(View.GONE);
	        }
	    };
	    
	
	/**
	 * Stores the panel's visibility alongside the superclass state. writeToParcel and the Parcel
	 * constructor must read and write fields in the same order, superclass state first.
	 */
	static class SavedState extends BaseSavedState {
		int visibility;        //what we care to save

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }
        
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }
        
      //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                @Override
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
	}
}
