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
import app.main.feature.sendkey.TimeLimitFragment;
import app.main.feature.sendkey.model.SubDeviceBean;

import b.h.a.a_2;
import b.h.a.e;
import b.h.a.f;
import b.h.a.k;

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
    public int tabWidth;
    /* 页卡切换按钮 */
    public Button timeLimitButton;
    public Button notLimitButton;
    /* 页卡 */
    public FragmentAdapter pagerAdapter = null;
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
                // Both buttons are reset to gray before the chosen one is highlighted. Not-limited
                // is page 0 and time-limited is page 1.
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
    public class FragmentAdapter extends k
    {
        public e fragmentManager;

        public FragmentAdapter(e fragmentManager)
        {
            super(fragmentManager);
            // Page order is fixed here: page 0 is SendKeyFragment (not limited) and page 1 is
            // TimeLimitFragment. These go into the activity's list, so every new adapter appends
            // two more; build it only once.
            fragments.add(new SendKeyFragment());
            fragments.add(new TimeLimitFragment());
            this.fragmentManager = fragmentManager;
        }

        @Override
        public void a(ViewGroup container, int position, Object object)
        {
            Fragment fragment = fragments.get(position);
            f fmi = (f)fragmentManager;
            a_2 ft = new a_2(fmi);
            ft.i(fragment);
            ft.c();
        }

        @Override
        public Object e(ViewGroup container, int position)
        {
            Fragment fragment = (Fragment)super.e(container, position);
            a_2 ft = new a_2((f)fragmentManager);
            ft.d(new a_2.a_3(5, fragment));
            ft.c();
            return fragment;
        }

        @Override
        public int c()
        {
            return fragments.size();
        }

        @Override
        public int d(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public Fragment k(int position)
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
        // An unknown id ends the screen with result -1 and the deviceNotFount flag before init
        // runs.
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
        // The title falls back to lockName when the device has no name.
        if (ActivityUtils.isEmpty(device.name))
            titleView.setText(device.lockName);
        else
            titleView.setText(device.name);
    }

    @Override
    public void initData()
    {
        // The adapter must exist before tabWidth is computed, since its constructor fills
        // fragments. With an empty list the division below would be by zero.
        pagerAdapter = new FragmentAdapter(r());
        viewPager.setAdapter(pagerAdapter);
        //
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For example, a 1080 px wide screen with two pages gives 540 px, so the tab line bitmap
        // is 540×10.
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
        viewPager.b(new TabPageChangeListener());
    }


    /**
     * 页卡滑动监听
     */
    public class TabPageChangeListener implements ViewPager.i
    {
        @Override
        public void a(int position, float positionOffset, int positionOffsetPixels)
        {
            // The line starts at 0 for page 0 or at tabWidth for page 1, then moves on by
            // positionOffset × tabWidth. With tabWidth 540, position 0 and offset 0.5, it sits at
            // 270 px. Any other position starts at 0.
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
        public void b(int position)
        {

        }

        @Override
        public void c(int state)
        {
        }
    };
}
