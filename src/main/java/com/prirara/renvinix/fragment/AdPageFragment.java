/*
 * Fetches ad entries from the ad page URL and shows them in a pager with a circle indicator. An
 * empty list, a JSON error or a failed request instead opens DataStartedActivity and finishes the
 * host activity, so this screen is skipped.
 */
package com.prirara.renvinix.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.DataStartedActivity;
import com.prirara.renvinix.adapter.AdPagerAdapter;
import com.prirara.renvinix.callback.MagicCallback;
import com.prirara.renvinix.cons.RequestURL;
import com.prirara.renvinix.data.Advs;
import com.prirara.renvinix.widget.indicator.CircleIndicator;
import com.renvinix.znlib.base.BaseInterface;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdPageFragment extends BaseMagicFragment {

    private AdPagerAdapter adapter;
    private List<Advs> advsList = new ArrayList<>();
    private ViewPager viewpager;
    private CircleIndicator indicator;
    private Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so the success path can finish the host; the fragment must be attached to an
        // Activity, or this cast throws.
        activity = (Activity) context;
    }

    @Override
    public View initFragmentView() {
        View view = getInflater().inflate(R.layout.fragment_ad_page, null);
        viewpager = view.findViewById(R.id.ad_page_viewpager);
        indicator = view.findViewById(R.id.ad_page_indicator);
        return view;
    }

    @Override
    public void initData() {
        adapter = new AdPagerAdapter();
        // The host must implement BaseInterface for the MagicCallback cast.
        OkHttpUtils.get().url(RequestURL.AD_PAGE_URL).build()
                .execute(new MagicCallback((BaseInterface) getContext()) {
            @Override
            public void onSuccess(JSONObject response) {
                // Cleared first so a repeated response does not add to the entries from an earlier
                // one.
                advsList.clear();
                logger.debug(response);
                String advs = null;
                // A missing "advs" key or a malformed array prints the trace and skips the ad
                // screen, as an empty list does.
                try {
                    // getString also returns the text of an array value, which is then parsed
                    // again as a JSONArray; each element is converted to Advs with Gson.
                    advs = response.getString("advs");
                    JSONArray array = new JSONArray(advs);
                    for (int i = 0; i < array.length(); i++) {
                        Advs entity = new Gson().fromJson(array.get(i).toString(), Advs.class);
                        advsList.add(entity);
                    }
                    // The adapter and indicator are wired only when at least one entry parsed, so
                    // an empty array leaves the pager untouched.
                    if (advsList.size() > 0) {
                        adapter.setAdvsList(advsList);
                        viewpager.setAdapter(adapter);
                        indicator.setViewPager(viewpager);
                    } else {
                        forward(DataStartedActivity.class);
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    forward(DataStartedActivity.class);
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }

            @Override
            public void onFail() {
                // The base handler runs first, then the same skip as for an empty list.
                super.onFail();
                forward(DataStartedActivity.class);
                getActivity().finish();
            }
        });
    }


}
