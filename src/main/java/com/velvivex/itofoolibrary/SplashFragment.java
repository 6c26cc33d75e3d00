/*
 * Shows a splash screen with the action bar hidden between onCreate and onDestroyView. It animates
 * the main image and fades in up to two SVG logos read from files already stored in the app's
 * files directory. The logo names come from a JSON array kept in preferences under "splashlogo".
 * About three seconds after the view is created, it goes to the login screen or the online screen
 * depending on the network login state.
 */
package com.velvivex.itofoolibrary;

import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.SPUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class SplashFragment extends ZFragment {
	private ImageView iv_itofoo;
	private LinearLayout ll_logo;

	public static SplashFragment newInstance() {
		SplashFragment fragment = new SplashFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with showActionBar in onDestroyView, so the bar returns when the splash view is
		// torn down.
		getActionBarBaseActivity().hideActionBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.splash_fragment, container, false);
		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ll_logo = (LinearLayout) view.findViewById(R.id.ll_logo);
		iv_itofoo = (ImageView) view.findViewById(R.id.iv_itofoo);
		startAnimation(iv_itofoo);

		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		final int screenWidth = metrics.widthPixels;
		final int screenHeight = metrics.heightPixels;

		// A missing or empty preference skips the logos entirely and only the animations and the
		// delayed jump run.
		String string = SPUtility.getString("splashlogo");
		if (!TextUtils.isEmpty(string)) {
			try {
				JSONArray jsonArr = new JSONArray(string);
				if (jsonArr.length() > 0) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					// At most the first two entries are shown, even if the array holds more.
					for (int i = 0; i < jsonArr.length() && i < 2; i++) {
						String splashLogoUrl = Network.getInstance().getDomainSSLService() + jsonArr.optString(i);
						// The file name is taken from the full service URL. This code only reads
						// files; entries whose file is not yet in files/splashlogo are skipped by
						// the continue below.
						String splashLogoName = ImageUtility.getFileNameByUrl(splashLogoUrl);
						File file = new File(BaseApplication.sharedApplication().getFilesDir()+File.separator+"splashlogo");
						if (!file.exists()) {
							file.mkdirs();
						}
						File logoFile = new File(file.getPath(), splashLogoName);
						if (!logoFile.exists()) {
							continue;
						}
						InputStream is = null;
						try {
							SVGImageView logoImageView = new SVGImageView(getActivity());
							logoImageView.setLayoutParams(params);
							is = new FileInputStream(logoFile);
							SVG svg = SVG.getFromInputStream(is);
							// The logo is scaled to 3/5 of the screen width with its aspect ratio
							// kept. For example, a 1080 px wide screen gives 648, and a 1296x400
							// document gives rat 2 and a 648x200 viewport.
							int logoWidth = screenWidth * 3 / 5;
							RenderOptions renderOptions = new RenderOptions();
							float rat = svg.getDocumentWidth() / logoWidth;
							renderOptions.viewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
							renderOptions.viewPort(0, 0, svg.getDocumentWidth() / rat, svg.getDocumentHeight() / rat);
							Picture picture = svg.renderToPicture(renderOptions);
							PictureDrawable pd = new PictureDrawable(picture);
							// Software rendering makes the Picture inside the PictureDrawable draw
							// without relying on hardware acceleration.
							logoImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
							logoImageView.setImageDrawable(pd);
							ll_logo.addView(logoImageView);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		startLogoAnimation(ll_logo);

		// After 3000 ms, jump is handed to runOnResume rather than called directly from the
		// handler.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						jump();
					}

				});
			}
		}, 3000);
	}

	private void jump()
	{
		if (!Network.getInstance().isLoginOK()) {
			((BaseMainActivity) getActivity()).showLoginFragment(false);
		} else {
			((BaseMainActivity) getActivity()).showOnlineFragment(false);
		}
	}

	private void startAnimation(View view) {
		// Vertically the image slides from 17% of the parent's height above its place down to its
		// own position; horizontally it stays put.
		TranslateAnimation trans = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_PARENT, -0.17f,
				Animation.RELATIVE_TO_SELF, 0);
		trans.setInterpolator(new AccelerateInterpolator());

		ScaleAnimation scale = new ScaleAnimation(2, 1, 2, 1,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.65f);

		// Passing true makes the children share the set's interpolator. Over 500 ms the image
		// shrinks from twice its size to normal about its centre and fades to 65% opacity, and
		// fill-after keeps that final state.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(trans);
		set.addAnimation(scale);
		set.addAnimation(alpha);
		set.setDuration(500);
		set.setInterpolator(new AccelerateInterpolator());
		set.setFillAfter(true);

		view.startAnimation(set);
	}

	private void startLogoAnimation(View view) {
		// Fades the logo row in from invisible over 2000 ms and keeps it fully visible afterwards.
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(2000);
		alpha.setInterpolator(new AccelerateDecelerateInterpolator());
		alpha.setFillAfter(true);

		view.startAnimation(alpha);
	}

	@Override
	public void onDestroyView() {
		getActionBarBaseActivity().showActionBar();
		super.onDestroyView();
	}

}
