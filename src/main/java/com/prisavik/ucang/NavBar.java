/*
 * Builds a navigation bar inside the colored bar of ColorBarLayout, holding a left text button, a
 * title, and a right side that is a text button, an image button or a segmented control, plus an
 * optional logo image. configure fills these from strings and asset names, and onContentLayout
 * positions them by hand from right to left. onClick sends segment taps to activity.navBarSelected
 * and other taps either to activity.handleCommand with the stored action or to
 * activity.navBarTapped.
 */
package com.prisavik.ucang;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import java.io.InputStream;

public class NavBar extends ColorBarLayout implements Button.OnClickListener {
	Button leftButton;
	Button rightButton;
	TextView titleView;
	ImageView logoView;
	ImageButton rightImageButton;
	String leftAction;
	String rightAction;
	/**
	 * Is null whenever no segmented control is shown; onContentLayout and onClick test for this.
	 */
	View[] segmentViews;
	/**
	 * Index into segmentViews of the highlighted segment; it is only meaningful while segmentViews
	 * is non-null.
	 */
	int selectedSegment;
	// The content children go into the gradient bar, whose layout calls onContentLayout.
	final ViewGroup contentLayout = bar;
	

	/**
	 * Widens its measured width so that an image shrunk to fit the available height keeps its
	 * aspect ratio.
	 */
	private static class AspectImageView extends AppCompatImageButton {

		public AspectImageView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int measuredWidth = getMeasuredWidth();
			int measuredHeight = getMeasuredHeight();
			int hPadding = getPaddingLeft() + getPaddingRight();
			int vPadding = getPaddingTop() + getPaddingBottom();
			Drawable d = getDrawable();
			if (d == null) return;
			int idWidth = d.getIntrinsicWidth();
			int idHeight = d.getIntrinsicHeight();
			int vSpace = measuredHeight - vPadding;
			// Adjusts only when the drawable is taller than the space inside the padding;
			// otherwise the default measurement stands.
			if (vSpace>0 && (idHeight>0 && vSpace<idHeight)) {
				// Rounds up: a 100x50 drawable with 30 pixels of height and 32 of horizontal
				// padding gets (3000+49)/50 = 60, plus 32, giving a width of 92.
				int newWidth = ((idWidth*vSpace + idHeight - 1)/idHeight) + hPadding; // round
				if (newWidth!=measuredWidth) {
						setMeasuredDimension(newWidth, measuredHeight);						
				}
			}
		}
		
	}
	
	private void bindText(TextView view, String text, Boolean expectVisible) {
		
		if (text==null) text="";
		view.setText(text);

		Boolean visible = expectVisible;
		// Empty text hides the view even when expectVisible is true; INVISIBLE keeps its space in
		// the layout.
		if (text.length()==0) {
			visible = false;
		}
		
		view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private Button createButton(int visibility, int backgroundId, boolean adjust, int padding) {
		Button button = new Button(activity);
		styleAndAddView(button, visibility, backgroundId, adjust);
		button.setTextColor(Color.WHITE);
		// The extra padding is added to both horizontal sides, on top of the button's existing
		// padding.
		if (padding!=0) {
			button.setPadding(button.getPaddingLeft()+padding, button.getPaddingTop(), button.getPaddingRight()+padding, button.getPaddingBottom());
		}
		return button;

	}
	private ImageButton createImageButton(int visibility, int backgroundId, boolean adjust) {
		ImageButton button = new AspectImageView(activity);
		styleAndAddView(button, visibility, backgroundId, adjust);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		button.setPadding(16, 1, 16, 1);
		return button;

	}
	private void deselectSegment(int segmentIndex) {
		View view = segmentViews[segmentIndex];
		view.setSelected(false);
		if (view instanceof TextView) {
			TextView textview = (TextView)view;
			textview.setTextColor(Color.WHITE);
		}

	}
	private void selectSegment(int segmentIndex) {
		selectedSegment = segmentIndex;
		View view = segmentViews[segmentIndex];
		view.setSelected(true);
		if (view instanceof TextView) {
			TextView textview = (TextView)view;
			textview.setTextColor(Color.BLACK);
		}

	}
	/**
	 * Deselects the old index first, so it relies on selectedSegment naming an existing segment.
	 */
	private void setSelectedSegment(int segmentIndex) {
		if (segmentIndex != selectedSegment) {
			deselectSegment(selectedSegment);
			selectSegment(segmentIndex);
		}
	}
	private boolean loadImageAsset(ImageView view, String path) {
		boolean result = false;
		String suffix = ".png";
		try {
			String name = "www/"+path;
			// Assets are looked up under "www/", and ".png" is appended unless the path already
			// contains it after the first character, so "home" becomes "www/home.png". Any failure
			// returns false and leaves the view's image unchanged.
			String fullname = (path.indexOf(suffix)>0)? name : name+suffix;
			InputStream ims = activity.getAssets().open(fullname);
			Drawable d = Drawable.createFromStream(ims, fullname);
			ims.close();
			view.setImageDrawable(d);
			result = true;
		} catch (Exception ms) {
		}
		return(result);
	}
    /**
     * Children are appended in call order with weight 0 and 2/4/2/6 margins, and each reports its
     * clicks to this bar's onClick.
     */
    private void styleAndAddView(View view, int visibility, int backgroundId, boolean adjust) {
    	int h = adjust ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, h, 0.0f);
    	int left = 2;
    	int top = 4;
    	int right = 2;
    	int bottom = 6;
    	params.setMargins(left, top, right, bottom);
	 	view.setLayoutParams(params);
	 	view.setVisibility(visibility);
	 	view.setOnClickListener(this);
	 	view.setBackgroundResource(backgroundId);
	 	contentLayout.addView(view);
    }

	public NavBar(wrapper wrapperActivity) {
		super(wrapperActivity, false, true);

		boolean adjust = true;

		leftButton = createButton(View.INVISIBLE, R.drawable.navleft, adjust, 0);

		titleView = new TextView(wrapperActivity);
		// Width 1 with weight 1 lets the title take whatever width the buttons leave in the linear
		// layout.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		titleView.setLayoutParams(params);
		titleView.setVisibility(View.INVISIBLE);
		titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		titleView.setTextSize(18.f);
		titleView.setTextColor(Color.WHITE);
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.addView(titleView);

		rightButton = createButton(View.INVISIBLE, R.drawable.navright, adjust, 0);

		rightImageButton = createImageButton(View.GONE, R.drawable.navright, false);
		
	}
	/**
	 * Moves the view using its current width and height; with backwards set, x is the right edge
	 * instead of the left.
	 */
	protected void layoutView(View view, int x, int y, boolean backwards) {
		int width = view.getWidth();
		int height =view.getHeight();
		if (backwards) {
			x-=width;
		}
		view.layout(x, y, x+width, y+height);
	}
    @Override
    protected void onContentLayout(boolean changed, int l, int t, int r, int b) {
    	// centerX holds the full content width, which serves as the right edge for the right side
    	// below.
    	int centerX = (r - l);
    	int halfX;
    	int padding = 2;
    	// leftX is the first free position after the left button, nextX the last before the right side
    	int leftX = 0;
    	int nextX;

    	
    	if (leftButton.getVisibility() == View.VISIBLE) {
    		// leftX becomes the first free position after the left button, and stays 0 when that
    		// button is hidden.
    		layoutView(leftButton, padding, 4, false);
    		leftX = leftButton.getRight() + padding;
    	}
    	View rightSide;
    	if (rightButton.getVisibility() == View.VISIBLE) {
    		rightSide = rightButton;
    	} else {
    		if (rightImageButton.getVisibility() == View.VISIBLE) {
    			rightSide = rightImageButton;
    		} else {
    			rightSide = null;
    		}
    	}
    	if (rightSide!=null) {
    		layoutView(rightSide, centerX-padding, 4, true);
        	nextX = rightSide.getLeft() - padding;
    	} else {
    		nextX = centerX;
    	}
    	// Each segment gets the width of the widest one and the row sits just left of the right
    	// side. With three segments, a widest of 80 and nextX 300, nextX becomes 58, the segments
    	// cover 58 to 298, and the title must end before 56.
    	if (segmentViews!=null) {
    		int w = 0;
    		for (int i = 0; i < segmentViews.length; i++) {
    			View view = segmentViews[i];
    			w = Math.max(w, view.getWidth());
    		}
    		nextX -= (w*segmentViews.length) + padding;
    		for (int i = 0; i < segmentViews.length; i++) {
    			View view = segmentViews[i];
    			view.layout(nextX + w*i, 4, nextX + w*(i+1), 4+view.getHeight());
    		}
    		nextX -= padding;
    	}
    	int titleVisibility = titleView.getVisibility();
    	if (titleVisibility == View.VISIBLE) {
    		int titleWidth = titleView.getWidth();
    		int titleHeight = titleView.getHeight();
    		// The title is centred on the full width, then pushed left to end at nextX, then kept
    		// from starting before leftX, then cut to fit. For width 400, a 200-wide title, nextX
    		// 250 and leftX 60, halfX goes 100, then 50, then 60, and the width is cut to 190.
    		halfX = (centerX - titleWidth)/2;
    		if  ((halfX+titleWidth)>nextX) {
    			halfX = nextX-titleWidth; //right justify it
    		}
    		if (halfX < leftX) {
    			halfX = leftX;
    		}
	    	if ((halfX+titleWidth)>nextX) {
	    		titleWidth = nextX-halfX;
	    	}
	    	int halfY = ((b - t) - titleHeight)/2;
	    	titleView.layout(halfX, halfY, halfX+titleWidth, halfY+titleHeight);
    	}
    }

	public void configure(int type, int selected, String backColor, String leftTitle, String titleText
			, String rightTitle, String leftAction, String rightAction, String leftImageName, String foreColor) {
		// When rightTitle is null, tapText falls back to leftTitle, or to "" if that is null, but
		// rightVisible stays false, so the right text button remains hidden.
		applyColorString(backColor, foreColor);
		Boolean rightVisible;
		String tapText = leftTitle;
		bindText(leftButton, tapText, true);
		if (rightTitle == null) {
			tapText = (leftTitle == null) ? "" : leftTitle;
			rightVisible = false;
		} else {
			tapText = rightTitle;
			rightVisible = true;
		}
		// Types 2 and 3 turn tapText into '|'-separated segments, using image assets for type 3.
		// tapText is then cleared, so the right text button hides.
		if (type==2 || type==3) {
			rightImageButton.setVisibility(View.GONE);
			setSegments(tapText, selected, type==3);
			tapText = "";
		} else {
			clearSegments();
			// Type 1 tries tapText as an image asset; only on success is the text cleared. If
			// loading fails, the text stays as the right button's label.
			if (type==1 && tapText.length()>0) {
				if (loadImageAsset(rightImageButton, tapText)) {
					rightImageButton.setVisibility(View.VISIBLE);
					tapText = "";
				}
			} else {
				rightImageButton.setVisibility(View.GONE);
			}
		}
		bindText(rightButton, tapText, rightVisible);
		bindText(titleView, titleText, true);
		// A logo name hides the title and replaces any previous logo view, and the new view is
		// added after the existing children.
		if (leftImageName.length()>0) {
			bindText(titleView, "", false);
			if (logoView!=null) {
				contentLayout.removeView(logoView);
				logoView = null;
			}
			ImageView view = new ImageView(activity);
			logoView = view;
			loadImageAsset(view, leftImageName);
	    	
		  	 int h = ViewGroup.LayoutParams.MATCH_PARENT;

	    	int left = -76;
	    	int top = 4;
	    	int right = 2;
	    	int bottom = 6;

	    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, h, 119.f);
	    	params.setMargins(left, top, right, bottom);
		 	view.setLayoutParams(params);
		 	view.setVisibility(View.VISIBLE);
		 	contentLayout.addView(view);
		 } else {
			 contentLayout.removeView(logoView);
			 logoView = null;
		 }
	    // These are read by onClick when the left or right control is tapped.
	    this.leftAction = leftAction;
	    this.rightAction = rightAction;
	}
	void setSegments(String tapText, int selected, boolean imageMode) {
		clearSegments();
		String[] titles = tapText.split("\\|"); // on .,+*[]{}()^$| must escape with \\
		if (titles!=null) {
			int n = titles.length;
			// Fewer than two titles produce no segmented control, and segmentViews stays null.
			if (n >= 2) {
				segmentViews = new View[n];
				for (int i=0; i<n; i++) {
					String title = titles[i];
					// The first and last segments get end-cap backgrounds and the others the
					// middle one, so "A|B|C" maps to left, mid and right.
					int id = (i==0) ? R.drawable.navtableft : ((i==n-1) ? R.drawable.navtabright : R.drawable.navtabmid);
					View view;
					if (imageMode) {
						ImageButton button = createImageButton(View.VISIBLE, id, false);
						view = button;
						loadImageAsset(button, title);
					} else {
						Button button = createButton(View.VISIBLE, id, true, 4);
						view = button;
						button.setText(title);
					}
					segmentViews[i] = view;
				}
				// selected must be a valid index, as selectSegment indexes the new array directly.
				selectSegment(selected);
			}
		}
	}
	
	void clearSegments() {
		if (segmentViews!=null) {
			for (int i=0; i<segmentViews.length; i++) {
				View view = segmentViews[i];
				if (view!=null) {
					contentLayout.removeView(view);
				}
			}
		}
		segmentViews = null;
	}
	@Override
	public void onClick(View view) {
		if (segmentViews!=null) {
			for (int i=0; i<segmentViews.length; i++) {
				View view2 = segmentViews[i];
				if (view==view2) {
					// Tapping the already selected segment does nothing, and the return keeps
					// segment taps from reaching the button handling below.
					if (i != selectedSegment) {
						setSelectedSegment(i);
						activity.navBarSelected(i);
					}
					return;
				}

			}
		}
		if (view.getVisibility()==View.VISIBLE) {
			boolean left = (view == leftButton);
			// Any visible view other than the left button, including the right image button, uses
			// rightAction. An empty action falls back to navBarTapped.
			String action = left ? leftAction : rightAction;
			if (action!=null && action.length()>0) {
				activity.handleCommand(action);
			} else {
				activity.navBarTapped(left);
			}
		}
	}
}
