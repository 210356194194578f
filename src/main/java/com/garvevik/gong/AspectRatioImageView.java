package com.garvevik.gong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, with the available space
 * optionally capped to a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView 
{
	private final boolean fitWidth;				// fill the available width and derive the height from the drawable's aspect ratio
	private final boolean fitHeight;			// fill the available height and derive the width from the drawable's aspect ratio
	private final double widthRatio;			// ratio of width to width of the reference view
	private final double heightRatio;			// ratio of height to height of the reference view
	private final int referenceViewId;				// the ID of the ancestor view that is used to compute ratios

	// ----------------------------------------------------------------------
	// AspectRatioImageView
	// ----------------------------------------------------------------------
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
    	this(context, attrs, 0);
    }
    
	// ----------------------------------------------------------------------
	// AspectRatioImageView
	// ----------------------------------------------------------------------
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);

    	TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    	 
		// fit is a bit set: 1 = fitWidth, 2 = fitHeight, 3 = fit inside both. The default
		// 0 sets neither, so onMeasure falls back to plain ImageView measuring.
		fitWidth		= ((styledAttributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
		fitHeight		= ((styledAttributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
		// -1 means no reference ancestor, and onMeasure then skips the ratio cap entirely.
		referenceViewId	= styledAttributes.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1);
		// Both ratios default to 1. The cap is applied only when at least one differs from 1, and
		// then both directions are capped.
		widthRatio		= styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio		= styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// Recycle only after every value has been read; the TypedArray must not be touched
		// afterwards.
		styledAttributes.recycle();
    }

	// ----------------------------------------------------------------------
	// onMeasure
	// ----------------------------------------------------------------------
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	// The modes are read but never used: the spec size is treated as the limit whatever the
    	// mode, so an UNSPECIFIED spec of size 0 yields a zero-sized content area.
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec); 
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec); 
    	final int widthSize = MeasureSpec.getSize(widthMeasureSpec); 
    	final int heightSize = MeasureSpec.getSize(heightMeasureSpec); 
        
    	int desiredWidth		= widthSize;
    	int desiredHeight		= heightSize;
        // Sizes here exclude padding, and horz/vert are added back to the final size. Example:
        // spec 400 with padding 10 + 10 leaves 380.
        double availableWidth	= MeasureSpec.getSize(widthMeasureSpec) -
                                  (getPaddingLeft() + getPaddingRight());
        double availableHeight	= MeasureSpec.getSize(heightMeasureSpec) -
                                  (getPaddingTop() + getPaddingBottom());
        int horz = getPaddingLeft() + getPaddingRight();
        int vert = getPaddingTop() + getPaddingBottom();
		
		// First limit the available space by explicit pixel sizes or ratios of the reference view
		if (referenceViewId != -1 && 
			(widthRatio != 1 || heightRatio != 1))
		{
			// Only the nearest ancestor with a matching id is used. The walk ends silently at the
			// first parent that is not a View.
			ViewParent vp = getParent();
			while (true) 
			{
				// The hierarchy ends in a parent that is not a view
				View view = (vp instanceof View) ? (View) vp : null;
				if (view == null)
				{
					break;
				}
				else if (view.getId() == referenceViewId)
				{
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null)
					{
						// A positive explicit layout size wins. MATCH_PARENT, WRAP_CONTENT or 0
						// fall back to the ancestor's last measured size.
						double parentWidth = (lp.width > 0) ? lp.width : view.getMeasuredWidth();
						// Example: ancestor 600 wide, ratio 0.5, padding 20 gives a content limit
						// of 280.
						double maxWidth = (parentWidth * widthRatio) - horz;
						double parentHeight = (lp.height > 0) ? lp.height : view.getMeasuredHeight();
						double maxHeight = (parentHeight * heightRatio) - vert;
						
						// A non-positive limit is ignored, and the cap can only shrink the
						// available space, never grow it.
						if (maxWidth > 0 && availableWidth > maxWidth)			
						{
							availableWidth = maxWidth;
						}
						if (maxHeight > 0 && availableHeight > maxHeight)			
						{
							availableHeight = maxHeight;
						}
					}
					break;
				}

				// Check parents
				vp = view.getParent();				
			}
		}

		// Prefer measured dimensions based on the bitmap dimensions
         Drawable drawable = getDrawable();
        if (drawable != null)
        {
    		if (fitWidth && fitHeight)
    		{
    	        double bw = drawable.getIntrinsicWidth();
    	        double bh = drawable.getIntrinsicHeight();
    	        // Drawables without an intrinsic size report -1. They skip this branch and get
    	        // default measuring.
    	        if ((bw > 0) && (bh > 0))
    	        {
    		        // Limit to target aspect ratio
    		        double ratioW = Math.abs(availableWidth / bw);
    		        double ratioH = Math.abs(availableHeight / bh);
    		        // The smaller factor makes the drawable fit both ways. Example: 300x300
    		        // available and a 100x50 drawable give factors 3 and 6, so 300x150 plus
    		        // padding.
    		        double ratio = Math.min(ratioW, ratioH);
    		        
    		        // Fit to bitmap dimensions
    	        	desiredWidth = (int) (bw * ratio + 0.5) + horz;
    	        	// +0.5 rounds to the nearest pixel. Padding is added back because the EXACTLY
    	        	// specs below include it.
    	        	desiredHeight = (int) (bh * ratio + 0.5) + vert;
        			super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
        							MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
        			return;
    	        }
    		}
    		else if (fitWidth)
    		{
    	        double bw = drawable.getIntrinsicWidth();
    	        if (bw > 0)
    	        {
        	        double bh = drawable.getIntrinsicHeight();
    	        	// Example: 380 available width and a 200x100 drawable give a height of 190
    	        	// plus vertical padding.
    	        	desiredHeight = (int) (availableWidth * bh / bw + 0.5) + vert;
        			// The width spec passes through unchanged, so the parent's width mode still
        			// applies; only the height is forced.
        			super.onMeasure(widthMeasureSpec,
        							MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
        			return;
    	        }
    		}
    		else if (fitHeight)
    		{
    	        double bh = drawable.getIntrinsicHeight();
    	        if (bh > 0)
    	        {
        	        double bw = drawable.getIntrinsicWidth();
    	        	desiredWidth = (int) (availableHeight * bw / bh + 0.5) + horz;
        			// The height spec passes through unchanged; only the width derived from the
        			// available height is forced.
        			super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
        							heightMeasureSpec);
        			return;
    	        }
    		}
        }

        // Fallback to default measurement
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
     }
}
