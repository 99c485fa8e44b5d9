package com.PelreTo.bestsongsi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that derives one or both measured dimensions from the drawable's intrinsic aspect
 * ratio, optionally capped by an ancestor's size scaled by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView
{
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// scaling dimension flags: 1 = width, 2 = height
		widthDriven = (a.getInt(R.styleable.AspectRatioImageView_drivenDimensions, 0) & 1) == 1;
		heightDriven = (a.getInt(R.styleable.AspectRatioImageView_drivenDimensions, 0) & 2) == 2;
		// NO_ID means no reference view; both ratios default to 1.0.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		/*
		 * Measure our width and height specifications. If we have a
		 * required aspect ratio, we will modify the specification
		 * that is not being enforced (i.e. the one for the dimension
		 * not fixed by the client, if any can be determined rather
		 * than resolved to a range).
		 */
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int pw = getPaddingLeft() + getPaddingRight();
		int ph = getPaddingTop() + getPaddingBottom();
		// Available sizes exclude padding; padding is added back when the exact specs are built
		// below.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - pw;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - ph;

		/*
		 * If we have a reference view id, look for it, resolving our width and height
		 * bounds based on the reference view bounds, as well as our width and
		 * height ratios (this allows, for example, your layout to be able to
		 * constrain your image view to a maximum width, using that maximum
		 * width to calculate a proportional height to fill within a specified
		 * view). If it doesn't exist, fall back to the constraints supplied
		 * by the client in the constructors. 
		 */
		if(referenceViewId != View.NO_ID && !(widthRatio == 1.0 && heightRatio == 1.0))
		{
			// Only ancestors are searched, not siblings, up to the root, whose parent is not a
			// View. The search is skipped when both ratios are 1.0.
			View v = null;
			View vv = getParent() instanceof View ? (View)getParent() : null;
			while(vv != null)
			{
				if(vv.getId() == referenceViewId)
				{
					v = vv;
					break;
				}
				vv = vv.getParent() instanceof View ? (View)vv.getParent() : null;
			}
			if(v != null)
			{
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				if(lp != null)
				{
					// A positive layout size wins; MATCH_PARENT and WRAP_CONTENT are negative, so
					// the ancestor's measured size is used, which may be 0 before it has been
					// measured. A result of 0 or less leaves the bound unchanged.
					double w = lp.width > 0 ? lp.width : v.getMeasuredWidth();
					w *= widthRatio;
					w -= pw;
					
					double h;
					if(lp.height > 0)
						h = lp.height * heightRatio - ph;
					else
						h = v.getMeasuredHeight() * heightRatio - ph;
					
					// The reference bound can only shrink the available space, never widen it.
					if(w > 0 && availableWidth > w)
						availableWidth = w;
					if(h > 0 && availableHeight > h)
						availableHeight = h;
				}
			}
		}

		Drawable d = getDrawable();
		
		
		if(d != null)
		{
			if(widthDriven && heightDriven)
			{
				/*
				 * Both width and height are required to be resized. Fit within
				 * the requested constraints without distorting the image.
				 */
				
				double	intrinsicWidth = d.getIntrinsicWidth(),
						intrinsicHeight = d.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, which falls back to default
				// measuring.
				if(intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					/*
					 * Calculate the necessary scaling factor based on the
					 * width and height specifications. Use whichever of the
					 * two preserves the aspect ratio best.
					 */
					double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
					// The + 0.5 rounds to nearest. Example: available 300x400, intrinsic 200x100:
					// scale = min(1.5, 4) = 1.5, giving 300x150 plus padding.
					widthSize = (int)(intrinsicWidth * scale + 0.5) + pw;
					heightSize = (int)(intrinsicHeight * scale + 0.5) + ph;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if(widthDriven)
			{
				/*
				 * Only width needs to be resized. If we have a non-zero width
				 * to work with, calculate height based on the aspect ratio
				 * and the current width; otherwise, use the default behaviour. 
				 */
				double w = d.getIntrinsicWidth();
				if(w > 0)
				{
					// The width spec is passed through unchanged. Example: available width 300,
					// intrinsic 200x100: height = 150, plus vertical padding.
					heightSize = (int)(0.5 + availableWidth * d.getIntrinsicHeight() / w);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize + ph, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec,heightMeasureSpec);
			}
			else if(heightDriven)
			{
				/*
				 * Only height needs to be resized. If we have a non-zero height
				 * to work with, calculate width based on the aspect ratio
				 * and the current height; otherwise, use the default behaviour. 
				 */
				double h = d.getIntrinsicHeight();
				if(h > 0)
				{
					// Mirrors the width case. Example: available height 150, intrinsic 200x100:
					// width = 300, plus horizontal padding.
					widthSize = (int)(0.5 + availableHeight * d.getIntrinsicWidth() / h);
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize + pw, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}	
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private final boolean widthDriven, heightDriven;
	private final int referenceViewId;
	private final double widthRatio, heightRatio;
}
