/*
 * Hosts any Fragment class the caller chooses inside one generic activity. The caller fills a
 * ReflectData with the fragment class, its arguments, theme, layout, container id and tag. One of
 * the start helpers then puts it into the intent under a single key. onCreate reads it back,
 * applies the theme before the base onCreate and inflates the layout. On first creation only, it
 * instantiates the fragment by reflection and adds it to the container.
 */
package com.velvivex.itofoolibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.ZFragment;

public class BaseReflectActivity extends ActionBarBaseActivity {

	/**
	 * clz must name a Fragment subclass with a public no-argument constructor, because onCreate
	 * instantiates it reflectively and casts the result to Fragment.
	 */
	public static class ReflectData implements Parcelable {
		
		public int theme;
		public int layout_2;
		public int contentId;
		public Bundle args;
		public Class clz;
		public String tag;
		
		/**
		 * The defaults give the running theme, the main layout and that layout's fragment
		 * container, so a caller usually sets only clz, args and tag.
		 */
		public ReflectData() {
			theme = R.style.RunningActivity;
			layout_2 = R.layout.activity_main;
			contentId = R.id.framelayout_fragment;
		}

		public static ReflectData createGalleryActivity() {
			ReflectData rd = new ReflectData();
			rd.theme = R.style.GalleryActivity;
			return rd;
		}
		
		/**
		 * Fields are read in exactly the order writeToParcel writes them; changing one side
		 * without the other shifts every later value.
		 */
		protected ReflectData(Parcel in) {
			theme = in.readInt();
			layout_2 = in.readInt();
			contentId = in.readInt();
			args = in.readBundle(ReflectData.class.getClassLoader());
			clz = (Class) in.readSerializable();
			tag = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(theme);
			dest.writeInt(layout_2);
			dest.writeInt(contentId);
			dest.writeBundle(args);
			dest.writeSerializable(clz);
			dest.writeString(tag);
		}

		public static final Creator<ReflectData> CREATOR = new Creator<ReflectData>() {
			@Override
			public ReflectData createFromParcel(Parcel in) {
				return new ReflectData(in);
			}

			@Override
			public ReflectData[] newArray(int size) {
				return new ReflectData[size];
			}
		};
	}

	private static final String INTENT_KEY_REFLECT_DATA = "reflect_data";

	public static void startReflectActivity(Activity context, ReflectData rd) {

		Intent intent = new Intent();
		intent.setClass(context, BaseReflectActivity.class);
		intent.putExtra(INTENT_KEY_REFLECT_DATA, rd);
		context.startActivity(intent);
	}

	public static void startReflectActivityForResult(Activity context,
			int requestCode, ReflectData rd) {

		Intent intent = new Intent();
		intent.setClass(context, BaseReflectActivity.class);
		intent.putExtra(INTENT_KEY_REFLECT_DATA, rd);
		context.startActivityForResult(intent, requestCode);
	}

	public static void startReflectActivityForResult(ZFragment context,
			int requestCode, ReflectData rd) {

		Intent intent = new Intent();
		intent.setClass(context.getActivity(), BaseReflectActivity.class);
		intent.putExtra(INTENT_KEY_REFLECT_DATA, rd);
		context.startActivityForResult(intent, requestCode);
	}

	public static void startReflectActivityForResult(Fragment context,
			int requestCode, ReflectData rd) {

		Intent intent = new Intent();
		intent.setClass(context.getActivity(), BaseReflectActivity.class);
		intent.putExtra(INTENT_KEY_REFLECT_DATA, rd);
		context.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		ReflectData cd = intent.getParcelableExtra(INTENT_KEY_REFLECT_DATA);

		// The theme is set before super.onCreate and setContentView so that the layout is inflated
		// with the requested theme rather than the manifest's.
		super.setTheme(cd.theme);
		super.onCreate(savedInstanceState);
		super.setContentView(cd.layout_2);

		// After recreation the fragment manager restores the fragment from saved state, so adding
		// it again here would give two copies.
		if (savedInstanceState == null) {
			Fragment fragment;
			try {

				// If instantiation throws, the method returns before the transaction, and the
				// activity stays open with only the empty layout.
				fragment = (Fragment) cd.clz.newInstance();
				fragment.setArguments(cd.args);

			} catch (InstantiationException e1) {
				e1.printStackTrace();
				return;
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				return;
			}

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(cd.contentId, fragment, cd.tag);
			ft.commit();
		}
	}
}
