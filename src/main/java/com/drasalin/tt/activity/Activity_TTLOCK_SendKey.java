/*
 * Hosts two send-key pages in a ViewPager: page 0 is the not-limited fragment and page 1 the
 * time-limited one. onCreate looks the device up by the "id" extra and finishes with a
 * deviceNotFount result if it is missing; otherwise the title shows its alias or name. Tab buttons
 * recolour themselves and switch pages, while TabPageChangeListener slides a one-tab-wide
 * underline bitmap as the pages scroll. initData must build the adapter before computing tabWidth,
 * because the adapter fills the fragment list that the width is divided by.
 */
package com.drasalin.tt.activity;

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

import app.base.util.ImageFileUtils;
import app.account.SessionManager;
import app.sendkey.SendKeyFragment;
import app.sendkey.SendKeyFragment2;
import app.main.feature.sendkey.model.SubDeviceBean;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.drasalin.elock.main.activity.MyBaseFragmentActivity;
import com.metalwareplus.elock.R;

import java.util.ArrayList;
import java.util.List;

/***
 * 发送钥匙[不限时,限时]
 */
public class Activity_TTLOCK_SendKey extends MyBaseFragmentActivity
{
    public SubDeviceBean device;
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    /* 标题 */
    public TextView titleView;
    /* 页卡滚动块 */
    public ViewPager viewPager;
    public ImageView tabLine;
    /**
     * Screen width divided by the page count, in pixels; both the underline bitmap's width and its
     * scroll offset use it.
     */
    public int tabWidth;
    /* 页卡切换按钮 */
    public Button timeLimitButton;
    public Button notLimitButton;
    /* 页卡 */
    public FragmentAdapter pagerAdapter = null;
    /**
     * Filled by FragmentAdapter's constructor and read by the adapter and by initData.
     */
    public List<Fragment> fragments = new ArrayList<>();

    public View.OnClickListener tabClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            int viewId = v.getId();
            if (viewId == R.id.btnBack)
                finish();
            else if (viewId == R.id.btnNotLimit)
            {
                // Both buttons are reset to gray before the chosen one is highlighted, so exactly
                // one stands out.
                timeLimitButton.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
                notLimitButton.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
                notLimitButton.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
                viewPager.setCurrentItem(0);
            }
            else if (viewId == R.id.btnTimeLimit)
            {
                timeLimitButton.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
                notLimitButton.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
                timeLimitButton.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
                viewPager.setCurrentItem(1);
            }
        }
    };

    /**
     * 页卡适配器
     */
    public class FragmentAdapter extends FragmentPagerAdapter
    {
        public FragmentManager fragmentManager;

        public FragmentAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
            // Page order is fixed here: page 0 is SendKeyFragment (not limited) and page 1 is
            // SendKeyFragment2 (time limited). These go into the activity's list, so every new adapter appends
            // two more; build it only once.
            fragments.add(new SendKeyFragment());
            fragments.add(new SendKeyFragment2());
            this.fragmentManager = fragmentManager;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Hides the fragment instead of calling super, so it stays attached to the manager and
            // instantiateItem can show it again.
            Fragment fragment = fragments.get(position);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.hide(fragment);
            ft.commit();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // super finds or adds the page's fragment; the show transaction undoes a hide from
            // destroyItem.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.show(fragment);
            ft.commit();
            return fragment;
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE marks every item as changed, so the pager re-instantiates pages
            // whenever the adapter reports a data change.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 设备
        device = SessionManager.subDeviceMap.get(getIntent().getStringExtra("id"));
        if (device == null)
        {
            setResult(-1, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }
        // 初始化
        init(this, R.layout.tt_activity_device_send_key);
    }

    @Override
    public void bindEvents()
    {
        // 设置状态栏颜色
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        //
        titleView = (TextView)findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(tabClickListener);
        // The title falls back to the lock's name when the device has no alias.
        if (ActivityUtils.isEmpty(device.alias))
            titleView.setText(device.name);
        else
            titleView.setText(device.alias);
    }

    @Override
    public void initData()
    {
        pagerAdapter = new FragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        //
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // With a 1080-pixel-wide display and two pages, tabWidth is 540 and the underline is a 540
        // by 10 pixel bitmap filled with the selection colour.
        tabWidth = displayMetrics.widthPixels / fragments.size();
        Bitmap bitmap = Bitmap.createBitmap(tabWidth, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
        tabLine.setImageBitmap(bitmap);
    }

    @Override
    public void initView()
    {
        viewPager = (ViewPager)findViewById(R.id.viewPage);
        tabLine = (ImageView)findViewById(R.id.imgTabLine);
        timeLimitButton = (Button)findViewById(R.id.btnTimeLimit);
        notLimitButton = (Button)findViewById(R.id.btnNotLimit);
        // 设置默认
        notLimitButton.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
    }

    @Override
    public void loadData()
    {
        // 点击切换
        timeLimitButton.setOnClickListener(tabClickListener);
        notLimitButton.setOnClickListener(tabClickListener);
        // 滑动切换
        viewPager.addOnPageChangeListener(new TabPageChangeListener());
    }


    /**
     * 页卡滑动监听
     */
    public class TabPageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            // The underline's x is the page's base offset plus positionOffset times tabWidth:
            // scrolling halfway from page 0 with tabWidth 540 gives 0 + 0.5 × 540 = 270 pixels.
            // Only positions 0 and 1 set a base; any other leaves the matrix at identity before
            // the offset is added.
            Matrix matrix = new Matrix();
            switch (position)
            {
                case 0:
                    matrix.setTranslate(0, 0);
                    break;
                case 1:
                    matrix.setTranslate(tabWidth, 0);
                    break;
            }
            // 移动tabLine位置
            matrix.postTranslate(positionOffset * tabWidth, 0);
            tabLine.setImageMatrix(matrix);
        }

        @Override
        public void onPageSelected(int position)
        {

        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }
    };
}
