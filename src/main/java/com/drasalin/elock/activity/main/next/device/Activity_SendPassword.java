/*
 * Shows a lock device's password-sending screen as swipeable tabs. onCreate looks up the device's
 * data map by the "eq_id" intent extra and closes with a "deviceNotFount" result if none is found;
 * otherwise it resolves the device type and passes control to the base activity's init. The
 * TabPagerAdapter constructor uses the device's feature records to decide which fragments to
 * create, and tags each used tab button with its page index. Tab clicks read that tag to switch
 * pages, and page scrolling slides an underline bitmap whose width initData derives from the
 * fragment count. The fragments list, the button tags and tabWidth are shared between the
 * activity, the adapter and both listeners.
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

import app.account.DeviceUtils;
import app.account.SessionManager;
import app.device.sharekey.SendPasswordFragment;
import app.device.sharekey.SendPasswordTimedFragment;
import app.model.lock.LockConfig;
import app.lock.util.StringHelper;
import app.base.util.ImageFileUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.metalwareplus.elock.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 发送密码
 */
public class Activity_SendPassword extends com.drasalin.elock.main.activity.MyBaseFragmentActivity {

    public TextView titleView;

    /**
     * 标签的下划线
     */
    public ImageView tabLine;

    /**
     * A button's tag holds its page index as an Integer, or null when the device's feature set
     * uses no page for that tab.
     */
    public Button tabButton1, tabButton2, tabButton3, tabButton4;
    public ViewPager viewPager;

    public DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Width in pixels of one tab slot, used both as the underline bitmap's width and as the step
     * size when moving it.
     */
    public int tabWidth;

    /**
     * Device data for the "eq_id" passed in the intent; it stays null only on the early-exit path
     * in onCreate.
     */
    public Map<String, Object> deviceMap;

    public LockConfig deviceInfo;

    /**
     * Shared by the back button and all four tabs. Every tab case turns all labels gray,
     * highlights the clicked one, and then moves the pager to the index stored in that button's
     * tag.
     */
    public View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewPager vp = null;
            Button button = null;

            switch (v.getId()) {
                case R.id.btnBack:
                    finish();
                    return;

                case R.id.btnMenu1:
                    resetTabColors(Activity_SendPassword.this);
                    tabButton1.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
                    vp = viewPager;
                    button = tabButton1;
                    break;

                case R.id.btnMenu2:
                    resetTabColors(Activity_SendPassword.this);
                    tabButton2.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
                    vp = viewPager;
                    button = tabButton2;
                    break;

                case R.id.btnMenu3:
                    resetTabColors(Activity_SendPassword.this);
                    tabButton3.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
                    vp = viewPager;
                    button = tabButton3;
                    break;

                case R.id.btnMenu4:
                    resetTabColors(Activity_SendPassword.this);
                    tabButton4.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
                    vp = viewPager;
                    button = tabButton4;
                    break;

                default:
                    return;
            }


            // Unboxing the tag throws if it is null. This is avoided only because initData hides
            // untagged buttons, so they can't be clicked.
            vp.setCurrentItem((Integer) button.getTag());
        }
    };

    /**
     * Static, so it works on whichever activity instance it is given rather than on the enclosing
     * one.
     */
    public static void resetTabColors(Activity_SendPassword activity) {
        activity.tabButton1.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
        activity.tabButton2.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
        activity.tabButton3.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
        activity.tabButton4.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a matching entry the screen has no device to work on, so it reports the missing
        // device to the caller and stops before any views or deviceInfo are set up.
        deviceMap = SessionManager.deviceInfoMap.get(getIntent().getStringExtra("eq_id"));

        if (deviceMap == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }

        deviceInfo = DeviceUtils.findDeviceType(deviceMap);
        init(this, R.layout.activity_device_send_password);
    }

    /**
     * 绑定事件到控件
     *
     * @see com.drasalin.elock.main.activity.MyBaseFragmentActivity#bindEvents()
     */
    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        titleView = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(tabClickListener);

        // The title falls back to the device id when the name is missing or empty.
        if (StringHelper.isMapValueEmpty(deviceMap, "eq_name")) {
            titleView.setText(deviceMap.get("eq_id").toString());
        } else {
            titleView.setText(deviceMap.get("eq_name").toString());
        }
    }

    /**
     * 创建页面适配器并初始化标签下划线
     *
     * @see com.drasalin.elock.main.activity.MyBaseFragmentActivity#initData()
     */
    @Override
    public void initData() {
        // The adapter is created first because its constructor fills fragments and sets the button
        // tags, and the visibility checks and tabWidth below depend on both. This also relies on
        // initView having already found viewPager and the buttons.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        //加载完成后，控制可见性
        tabButton1.setVisibility(tabButton1.getTag() == null ? View.GONE : View.VISIBLE);
        tabButton2.setVisibility(tabButton2.getTag() == null ? View.GONE : View.VISIBLE);
        tabButton3.setVisibility(tabButton3.getTag() == null ? View.GONE : View.VISIBLE);
        tabButton4.setVisibility(tabButton4.getTag() == null ? View.GONE : View.VISIBLE);

        // 获得初始化的宽度
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Math.max guards against dividing by zero when the device has neither feature and no
        // fragments exist; the line then spans the full width. Example: a 1080 px wide screen with
        // 3 fragments gives tabWidth 360.
        tabWidth = displayMetrics.widthPixels / Math.max(1, fragments.size());

        // A 10 px tall strip filled with the selected-text colour serves as the tab underline; its
        // position is set later through the image matrix.
        Bitmap selectBmp = Bitmap.createBitmap(tabWidth, 10, Bitmap.Config.ARGB_8888);
        selectBmp.eraseColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));

        tabLine.setImageBitmap(selectBmp);
    }

    @Override
    public void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewPage);
        tabLine = (ImageView) findViewById(R.id.imgTabLine);
        tabButton1 = (Button) findViewById(R.id.btnMenu1);
        tabButton2 = (Button) findViewById(R.id.btnMenu2);
        tabButton3 = (Button) findViewById(R.id.btnMenu3);
        tabButton4 = (Button) findViewById(R.id.btnMenu4);
        // Page 0 is tabButton1 in both tab layouts, so it starts out highlighted.
        tabButton1.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
    }

    @Override
    public void loadData() {

        //绑定标签点击事件
        tabButton1.setOnClickListener(tabClickListener);
        tabButton2.setOnClickListener(tabClickListener);
        tabButton3.setOnClickListener(tabClickListener);
        tabButton4.setOnClickListener(tabClickListener);
        // The pager has no link to the click listener; the underline moves only through this
        // scroll callback.
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Desc: ViewPager页面填充器
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public FragmentManager fm;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            // shareFeature is checked first, so a device that records both features gets this
            // three-page layout. tabButton2 stays untagged and hidden, and its page indices 0, 1
            // and 2 map to modes 1, 3 and 4.
            if (deviceInfo.records.contains(DeviceUtils.shareFeature)) {
                tabButton1.setTag(0);
                tabButton3.setTag(1);
                tabButton4.setTag(2);

                SendPasswordTimedFragment fragment1 = new SendPasswordTimedFragment();
                fragment1.mode = 1;
                fragments.add(fragment1);
                SendPasswordTimedFragment fragment2 = new SendPasswordTimedFragment();
                fragment2.mode = 3;
                fragments.add(fragment2);
                SendPasswordTimedFragment fragment3 = new SendPasswordTimedFragment();
                fragment3.mode = 4;
                fragments.add(fragment3);

            } else if (deviceInfo.records.contains(DeviceUtils.fingerFeature)) {
                // Four pages whose positions 0 to 3 carry modes 1 to 4, with every button tagged.
                // If neither feature is present, nothing is added and all tabs are hidden.
                tabButton1.setTag(0);
                tabButton2.setTag(1);
                tabButton3.setTag(2);
                tabButton4.setTag(3);

                SendPasswordFragment fragment1 = new SendPasswordFragment();
                fragment1.mode = 1;
                fragments.add(fragment1);
                SendPasswordFragment fragment2 = new SendPasswordFragment();
                fragment2.mode = 2;
                fragments.add(fragment2);
                SendPasswordFragment fragment3 = new SendPasswordFragment();
                fragment3.mode = 3;
                fragments.add(fragment3);
                SendPasswordFragment fragment4 = new SendPasswordFragment();
                fragment4.mode = 4;
                fragments.add(fragment4);
            }
            this.fm = fm;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Hides the fragment instead of calling super, so it stays attached to the
            // FragmentManager and keeps its state while off screen.
            Fragment mFragment = fragments.get(position);
            fm.beginTransaction().hide(mFragment).commit();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Shows the fragment again because destroyItem may have hidden it earlier.
            fm.beginTransaction().show(fragment).commit();
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Equal to PagerAdapter.POSITION_NONE, so on a data-set change the pager treats every
            // page as removed and instantiates it again.
            return -2;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * 显示装载的Fragment
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();
    public TabPagerAdapter pagerAdapter = null;

    /***
     * ViewPager页面滑动事件响应
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        // 1->2滑动的时候
        // position :1
        // positionOffset:0->1
        // positionOffsetPixels:0->n
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // 滚动标签
            // 自定义动画
            Matrix imgMatrix = new Matrix();
            // The offset is tabWidth times (position + positionOffset). Example: with tabWidth
            // 360, position 1 and positionOffset 0.5, the line sits at 360 + 180 = 540 px.
            imgMatrix.setTranslate(tabWidth * position, 0); // 使用滑动改变x轴
            imgMatrix.postTranslate(tabWidth * positionOffset, 0); // 向右滑动positionOffset个标签宽度
            tabLine.setImageMatrix(imgMatrix);

        }

        @Override
        public void onPageSelected(int state) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }

}
