/*
 * Supplies the pages of a ViewPager ad carousel from a list of Advs. Each page loads its image
 * with Glide and opens the ad's link in a WebViewActivity when tapped. Only the last page shows a
 * skip layout, which opens DataStartedActivity and closes the host. The host context must be a
 * BaseMagicActivity, because both click handlers cast to it.
 */
package com.prirara.renvinix.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.prirara.renvinix.R;
import com.prirara.renvinix.activity.BaseMagicActivity;
import com.prirara.renvinix.activity.DataStartedActivity;
import com.prirara.renvinix.activity.WebViewActivity;
import com.prirara.renvinix.data.Advs;

import java.util.List;

public class AdPagerAdapter extends PagerAdapter {
    /**
     * Must be set through setAdvsList before the pager asks for a count, since getCount reads its
     * size directly.
     */
    private List<Advs> advsList;

    public void setAdvsList(List<Advs> advsList) {
        this.advsList = advsList;
    }

    @Override
    public int getCount() {
        return advsList.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object here is the page view that instantiateItem returned, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with no parent; the layout params are supplied when it is added to the
        // container below.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_ad_page, null);
        ImageView adImage = (ImageView) view.findViewById(R.id.ad_page_iv);
        LinearLayout adPageLayout = (LinearLayout) view.findViewById(R.id.ad_page_layout);

        //判断如果当前页是最后一页,则显示跳过按钮，否则不显示
        if (position == advsList.size() - 1) {
            adPageLayout.setVisibility(View.VISIBLE);
        } else {
            adPageLayout.setVisibility(View.GONE);
        }
        final Advs advs = advsList.get(position);
        Glide.with(container.getContext())
                .load(advs.getImgUrl())
                .centerCrop()
                .into(adImage);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击广告的时候，打开广告对应的网页
                Bundle bundle = new Bundle();
                // WebViewActivity is expected to read the target under the key webview_url.
                bundle.putString("webview_url", advs.getForwardUrl());
                ((BaseMagicActivity) v.getContext()).forward(WebViewActivity.class, bundle);
            }
        });
        adPageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This finishes the activity that hosts the pager, so the ad screen is not left on
                // the back stack.
                BaseMagicActivity activity = (BaseMagicActivity) v.getContext();
                activity.forward(DataStartedActivity.class);
                activity.finish();
            }
        });
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }
}
