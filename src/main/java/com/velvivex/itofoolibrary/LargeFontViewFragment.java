/*
 * Shows a block of text in large type, centered when it fits, and closes its activity on a tap.
 * onCreate reads the arguments built by createArguments. onViewCreated then hides the action bar,
 * wires tap handling on both the scroll view and the text, and installs a layout listener that
 * recomputes the text's margins after each layout pass.
 */
package com.velvivex.itofoolibrary;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.util.TextUtility;

public class LargeFontViewFragment extends ZFragment {

	public static final String ARG_KEY_TEXT = "text";
	public static final String ARG_KEY_BABYID = "babyid";
	
	private String mText;
	private int mBabyId;

	public static LargeFontViewFragment newInstance(Bundle extra) {

		LargeFontViewFragment f = new LargeFontViewFragment();
		f.setArguments(extra);

		return f;
	}

	/**
	 * The keys here must match those read in onCreate; newInstance attaches the resulting bundle
	 * unchanged.
	 */
	public static Bundle createArguments(String text, int babyId) {
		
		Bundle extra = new Bundle();
		extra.putString(ARG_KEY_TEXT, text);
		extra.putInt(ARG_KEY_BABYID, babyId);
		
		return extra;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		if(bundle != null) {
			mText = bundle.getString(ARG_KEY_TEXT);
			mBabyId = bundle.getInt(ARG_KEY_BABYID);
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.large_font_view, null);
     
        return root;
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState){
    	
        Activity activity = getActivity();
        // The fullscreen flag and hide are applied only when the platform action bar is currently
        // showing.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar.isShowing()) {
        	activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        	actionBar.hide();
        }

        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
        	// A single tap closes the screen.
        	@Override
        	public boolean onSingleTapUp(MotionEvent event) {
        		Activity activity = getActivity();
        		if (activity != null) {
        			activity.finish();
        		}
        		// Return True To Indicate The Event Was Handled.
        		return true;
        	}
        });
        
        // Two routes close the screen: the scroll view's touches pass through the gesture
        // detector, whose single tap finishes the activity, while the text view uses an ordinary
        // click listener.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		};
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
        		Activity activity = getActivity();
        		if (activity != null) {
        			activity.finish();
        		}
			}
		};

		final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		scrollView.setOnTouchListener(onTouchListener);
		final TextView textView = (TextView) view.findViewById(R.id.textView);
		textView.setOnClickListener(onClickListener);
		textView.setLinksClickable(false);
		textView.setText(mText);
		// Link handling is left to the custom movement method, built from the record that BabyList
		// returns for mBabyId.
		textView.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance(BabyList.getInstance().getBabyById(mBabyId)));

		// Center the text inside the scroll view when it is smaller than the viewport.
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {

				// For example, a 300 px tall scroll view holding 100 px of text gets a top margin
				// of (300 - 100) / 2 = 100, while text taller than the viewport gets 0 so it
				// starts at the top. Widths are handled the same way.
				int textH = textView.getHeight();
				int textW = textView.getWidth();
				int svH = scrollView.getHeight();
				int svW = scrollView.getWidth();
				
				ViewGroup.MarginLayoutParams swLayoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
				if (textH < svH) {
					swLayoutParams.topMargin = (svH - textH) / 2;
				} else {
					swLayoutParams.topMargin = 0;
				}
				if (textW < svW) {
					swLayoutParams.leftMargin = (svW - textW) / 2;
				} else {
					swLayoutParams.leftMargin = 0;
				}
				// Setting the params requests a new layout pass, after which this listener runs
				// again and reassigns the same margins if the sizes are unchanged.
				textView.setLayoutParams(swLayoutParams);
			}
		});
    }    
}
