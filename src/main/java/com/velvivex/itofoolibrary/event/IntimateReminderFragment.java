/*
 * Builds a reminder screen for a baby's month or year milestone. onViewCreated looks up the baby
 * by mBabyId and gets the age in months from ReminderEvent.getMonthCount. That age picks the
 * congratulation text and image, the description, and which of the vaccine, evolution and
 * development sections are shown. The three buttons open the vaccine tabs, a web app for
 * evolution, or a development fragment from whichever router service matches the running
 * application. mBabyInfo is set in onViewCreated and read by every click handler, so those
 * handlers rely on the view having been created first.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.children.DevelopmentProcessFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.Applications;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Permission;
import com.velvivex.itofoolibrary.data.ReminderEvent;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.GuardianCareService;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.itofoolibrary.vaccine.VaccineHealthTabsFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class IntimateReminderFragment  extends EventBaseFragment {
    /**
     * Set in onViewCreated; the click handlers later read its id, community id and application
     * list from here.
     */
    private BabyInformation mBabyInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with no parent, so the layout's root element does not get layout parameters
		// from container.
		View view = inflater.inflate(R.layout.event_intimate_reminder, null);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.restoreBarRight();

		TextView tvCongratulate = (TextView)view.findViewById(R.id.tv_congratulate);
		ImageView imageCongratulate = (ImageView)view.findViewById(R.id.image_congratulate);

		mBabyInfo = BabyList.getInstance().getBabyById(mBabyId);
		int monthCount = ReminderEvent.getMonthCount(mBabyInfo, mEventInfo);
		// The remainder picks the milestone kind: monthCount 24 gives month 0 (a full year), while
		// 18 gives month 6 (a full month, one year in).
		int month = monthCount % 12;
		if (month == 0)
		{
			tvCongratulate.setText(R.string.event_reminder_full_year_congratulate);
			imageCongratulate.setImageResource(R.drawable.fullyear);
		}
		else
		{
			tvCongratulate.setText(R.string.event_reminder_full_month_congratulate);
			imageCongratulate.setImageResource(R.drawable.fullmoon);
		}

		WebImageView headerIcon = (WebImageView) view.findViewById(R.id.image);
		// The gender drawable is passed for both fallback arguments, and the URL is empty when the
		// baby has no photo path; otherwise the path is joined to the SSL domain as "domain/path".
		int defaultId = mBabyInfo.isGirl() ? R.drawable.girl : R.drawable.boy;
        String iconUrl = (mBabyInfo._photo != null && !mBabyInfo._photo.isEmpty()) ?
                String.format("%s/%s", Network.getInstance().getDomainSSL(), mBabyInfo._photo) : "";
        headerIcon.setImageURL(iconUrl, defaultId, defaultId);

		TextView tvDesc = (TextView)view.findViewById(R.id.tv_desc);
		LinearLayout llVaccine = (LinearLayout)view.findViewById(R.id.ll_vaccine);
		LinearLayout llEvolution = (LinearLayout)view.findViewById(R.id.ll_evolution);

        LinearLayout llDevelopment = (LinearLayout)view.findViewById(R.id.ll_development);
        String region = Network.getInstance().getCountry();
        // In the CN region the development section is always hidden; elsewhere
        // ReminderEvent.isShowDevelopment decides from the month count.
        if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(region)) {
            llDevelopment.setVisibility(View.GONE);
        } else {
            int show = ReminderEvent.isShowDevelopment(monthCount) ? View.VISIBLE : View.GONE;
            llDevelopment.setVisibility(show);
        }

        // Type 1 shows only vaccine, 2 only evolution, 3 both, and any other value hides both and
        // leaves tvDesc as the layout set it. Each case picks one of three texts: whole years,
        // months under a year, or years plus months. For example, monthCount 30 with type 1
        // formats full_year_month_vaccine with (2, 6).
        int type = ReminderEvent.getShowType(monthCount);
        switch (type)
		{
		case 1:
			if (month == 0)
			{
				tvDesc.setText(String.format(getString(R.string.event_reminder_full_year_vaccine), monthCount / 12));
			}
			else
			{
				int year = monthCount / 12;
				if (year == 0)
				{
					tvDesc.setText(String.format(getString(R.string.event_reminder_full_month_vaccine), month));
				}
				else
				{
					tvDesc.setText(String.format(getString(R.string.event_reminder_full_year_month_vaccine), year, month));
				}
			}
			llVaccine.setVisibility(View.VISIBLE);
			llEvolution.setVisibility(View.GONE);
			break;

		case 2:
			if (month == 0)
			{
				tvDesc.setText(String.format(getString(R.string.event_reminder_full_year_evolution), monthCount / 12));
			}
			else
			{
				int year = monthCount / 12;
				if (year == 0)
				{
					tvDesc.setText(String.format(getString(R.string.event_reminder_full_month_evolution), month));
				}
				else
				{
					tvDesc.setText(String.format(getString(R.string.event_reminder_full_year_month_evolution), year, month));
				}
			}
			llVaccine.setVisibility(View.GONE);
			llEvolution.setVisibility(View.VISIBLE);
			break;

		case 3:
			if (month == 0)
			{
				tvDesc.setText(String.format(getString(R.string.event_reminder_full_year_vaccine_evolution), monthCount / 12));
			}
			else
			{
				int year = monthCount / 12;
				if (year == 0)
				{
					tvDesc.setText(String.format(getString(R.string.event_reminder_full_month_vaccine_evolution), month));
				}
				else
				{
					tvDesc.setText(String.format(getString(R.string.event_reminder_full_year_month_vaccine_evolution), year, month));
				}
			}
			llVaccine.setVisibility(View.VISIBLE);
			llEvolution.setVisibility(View.VISIBLE);
			break;

		default:
			llVaccine.setVisibility(View.GONE);
			llEvolution.setVisibility(View.GONE);
			break;
		}

		// Listeners are attached even when their section is hidden.
		Button btnVaccine = (Button)view.findViewById(R.id.vaccine);
		btnVaccine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickVaccine();
			}
		});

		Button btnEvolution = (Button)view.findViewById(R.id.evolution);
		btnEvolution.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickEvolution();
			}
		});

        Button btnDevelopment = (Button)view.findViewById(R.id.development);
        btnDevelopment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DevelopmentProcessFragment fragment = null;
                // The guardian-care app and the other app each get the development fragment from
                // their own router service, and both services are given the same baby id.
                if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    GuardianCareService service = AppRouter.get().service(GuardianCareService.class);
                    fragment = service.createDevelopmentProcessFragment(mBabyInfo._babyid);
                } else {
                    ToddlerCareService service = AppRouter.get().service(ToddlerCareService.class);
                    fragment = service.createDevelopmentProcessFragment(mBabyInfo._babyid);
                }
                pushZFragment(fragment);
            }
        });
	}


	/**
	 * Opens the vaccine tabs, passing the baby id under the key "babyid".
	 */
	private void onClickVaccine()
	{
		Bundle args = new Bundle();
		args.putInt("babyid", mBabyInfo._babyid);
		pushZFragment(VaccineHealthTabsFragment.newInstance(args));
	}

	/**
	 * Builds launch params with the baby id and community id, then finds the "webappevolution" app
	 * entry. The guardian app reads it from this baby's applications. The other app reads it from
	 * the list's valid applications and also adds the community country. Each lookup is gated by
	 * its permission check. A failed put is only logged, and the launch still goes ahead with the
	 * keys already added.
	 */
	private void onClickEvolution()
	{
        JSONObject params = new JSONObject();
        try {
            params.put("babyid", mBabyInfo._babyid);
            // A community id of 0 is sent as an empty string; any other value, such as 57, is sent
            // as "57".
            params.put("communityid", mBabyInfo._communityId != 0 ? String.valueOf(mBabyInfo._communityId) : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject app = null;
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if (Permission.canWebAppEvolution(mBabyInfo)) {
                app = Applications.getAppJSONObject(mBabyInfo._applications, "webappevolution");
            }
        } else {
            if (Permission.canValidWebAppEvolution()) {
                app = Applications.getAppJSONObject(BabyList.getInstance().getValidApplications(), "webappevolution");
            }

            try {
                params.put("country", BabyList.getInstance().getCommunityCountry());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // When no entry was found or permission was denied, a minimal hybrid descriptor with an
        // empty version is used, so the web app is always launched.
        if (app == null) {
            app = new JSONObject();
            try {
                app.put("appid", "webappevolution");
                app.put("type", "hybrid");
                app.put("version", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        WebAppUtility.startWebAppByAppJSON(this, app, params, null);
	}
}
