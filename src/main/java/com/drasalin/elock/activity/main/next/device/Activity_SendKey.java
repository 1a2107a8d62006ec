/*
 * Shares a key for the device named by the "eq_id" extra, using two pager pages chosen by the
 * not-limit and time-limit buttons. onCreate looks the device up in the session's device map and
 * stops early when it is missing; otherwise init builds the screen. loadData needs the pager and
 * buttons that initView found. initData creates the adapter, which fills the shared fragments
 * list, and sizes the tab indicator to one page's share of the screen width. The page-change
 * listener slides that indicator while the pager scrolls.
 */
package com.drasalin.elock.activity.main.next.device;

import app.util.ActivityUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.account.SessionManager;
import app.device.sharekey.ShareKeyFragment;
import app.device.sharekey.ShareKeyFragment2;
import app.lock.util.StringHelper;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.base.util.ImageFileUtils;

import com.drasalin.elock.main.activity.MyBaseFragmentActivity;
import com.metalwareplus.elock.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Activity_SendKey extends MyBaseFragmentActivity {

    /**
     * Holds the device's fields by key, such as "eq_id" and "eq_name". It is set once in onCreate
     * and read by bindEvents to build the title.
     */
    public Map<String, Object> deviceMap;

    public ViewPager viewPager;
    public ImageView tabLineView;
    public Button notLimitButton;
    public Button timeLimitButton;
    public TextView titleView;
    public Activity_SendKey.TabPagerAdapter pagerAdapter = null;
    /**
     * Filled by the TabPagerAdapter constructor, so it stays empty until initData creates the
     * adapter; tabWidth divides by its size.
     */
    public List<Fragment> fragments = new ArrayList<>();
    public int tabWidth;
    public DisplayMetrics displayMetrics = new DisplayMetrics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceMap = SessionManager.deviceInfoMap.get(this.getIntent().getStringExtra("eq_id"));
        // A missing device returns -1 (RESULT_OK) with "deviceNotFount" set to true and skips
        // init, so no views or listeners are set up.
        if (this.deviceMap == null) {
            this.setResult(-1, (new Intent()).putExtra("deviceNotFount", true));
            this.finish2();
        } else {
            this.init(this, R.layout.activity_device_send_key);
        }
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        this.titleView = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(clickListener);
        if (StringHelper.isMapValueEmpty(this.deviceMap, "eq_name")) {
            this.titleView.setText(this.deviceMap.get("eq_id").toString());
        } else {
            this.titleView.setText(this.deviceMap.get("eq_name").toString());
        }
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id != R.id.btnBack) {
                if (id == R.id.btnNotLimit) {
                    // Both buttons are reset to gray, then the tapped one is highlighted, so
                    // exactly one shows the selection color.
                    Activity_SendKey.this.timeLimitButton.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
                    Activity_SendKey.this.notLimitButton.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
                    Activity_SendKey.this.notLimitButton.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
                    Activity_SendKey.this.viewPager.setCurrentItem(0);
                } else if (id == R.id.btnTimeLimit) {
                    Activity_SendKey.this.timeLimitButton.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
                    Activity_SendKey.this.notLimitButton.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
                    Activity_SendKey.this.timeLimitButton.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
                    Activity_SendKey.this.viewPager.setCurrentItem(1);
                }
            } else {
                Activity_SendKey.this.finish();
            }
        }
    };

    @Override
    public void loadData() {
        this.timeLimitButton.setOnClickListener(clickListener);
        this.notLimitButton.setOnClickListener(clickListener);
        this.viewPager.addOnPageChangeListener(new Activity_SendKey.TabPageChangeListener());
    }

    @Override
    public void initView() {
        this.viewPager = (ViewPager) findViewById(R.id.viewPage);
        this.tabLineView = (ImageView) findViewById(R.id.imgTabLine);
        this.timeLimitButton = (Button) findViewById(R.id.btnTimeLimit);
        this.notLimitButton = (Button) findViewById(R.id.btnNotLimit);
        // The not-limit button starts highlighted to match page 0, which is shown first.
        this.notLimitButton.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
    }

    @Override
    public void initData() {
        this.pagerAdapter = new Activity_SendKey.TabPagerAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        // For example, a screen 1080 pixels wide with two pages gives a tabWidth of 540 and a 540
        // by 10 pixel indicator in the selection color.
        this.tabWidth = this.displayMetrics.widthPixels / this.fragments.size();
        Bitmap bitmap = Bitmap.createBitmap(this.tabWidth, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
        this.tabLineView.setImageBitmap(bitmap);
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {
        public FragmentManager fragmentManager;

        /**
         * Each new adapter appends both fragments to the activity's list, page 0 first and then
         * page 1. It keeps the manager for the show and hide transactions below.
         */
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            Activity_SendKey.this.fragments.add(new ShareKeyFragment());
            Activity_SendKey.this.fragments.add(new ShareKeyFragment2());
            this.fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int i) {
            return Activity_SendKey.this.fragments.get(i);
        }

        @Override
        public int getCount() {
            return Activity_SendKey.this.fragments.size();
        }

        /**
         * Because every page counts as removed, the pager rebuilds all pages whenever the
         * adapter's data set changes.
         */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE
            return -2;
        }

        /**
         * Only hides the page's fragment and never calls the base class, so the fragment stays
         * with the manager. instantiateItem shows it again once the base class has found or added
         * it.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Fragment fragment = Activity_SendKey.this.fragments.get(position);
            this.fragmentManager.beginTransaction().hide(fragment).commit();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            this.fragmentManager.beginTransaction().show(fragment).commit();
            return fragment;
        }
    }

    public class TabPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Moves the indicator to the left edge of the page being left, plus the scrolled share of
         * one tab. For example, position 0 with offset 0.5 on a 540-pixel tab gives 270, and
         * position 1 starts from 540. Any other position gets no base offset.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Matrix matrix = new Matrix();
            switch (position) {
                case 0:
                    matrix.setTranslate(0.0F, 0.0F);
                    break;
                case 1:
                    matrix.setTranslate((float) Activity_SendKey.this.tabWidth, 0.0F);
                    break;
                default:
            }

            matrix.postTranslate((float) Activity_SendKey.this.tabWidth * positionOffset, 0.0F);
            Activity_SendKey.this.tabLineView.setImageMatrix(matrix);
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
