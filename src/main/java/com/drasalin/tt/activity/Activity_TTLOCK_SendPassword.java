/*
 * Shows a device's password-sending screen as four swipeable pages, each a SendPasswordFragment
 * with sendType 1 to 4, under four tab buttons and a sliding indicator line. onCreate finds the
 * device in SessionManager.subDeviceMap by the intent's "id" extra and quits early when it is
 * absent; otherwise init sets up the view hooks. Creating TabPagerAdapter in initData fills the
 * shared fragments list and tags each button with its page index. Those tags then drive button
 * visibility and tab clicks, and the list size sets the indicator width. Scrolling moves the
 * indicator through an image matrix, while tab clicks recolour the buttons and switch the page.
 */
package com.drasalin.tt.activity;

import android.app.Activity;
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
import app.sendkey.SendPasswordFragment;
import app.main.feature.sendkey.model.SubDeviceBean;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import app.util.ActivityUtils;

import com.drasalin.elock.main.activity.MyBaseFragmentActivity;
import com.metalwareplus.elock.R;

import java.util.ArrayList;
import java.util.List;

public class Activity_TTLOCK_SendPassword extends MyBaseFragmentActivity {
    /**
     * Looked up in onCreate; the view hooks read its alias and name, so they must not run while it
     * is null.
     */
    public SubDeviceBean device = null;
    
    //标题栏
    public TextView titleView;
    //tab项
    public Button menuButton1;
    //tab项
    public Button menuButton2;
    //tab项
    public Button menuButton3;
    //tab项
    public Button menuButton4;
    //tab动画项
    public ImageView tabLine;
    //ViewPager
    public ViewPager viewPager;
    //tab宽度
    public int tabWidth; 
    //手机宽度
    public DisplayMetrics metrics = new DisplayMetrics(); 
    
    //按钮监听事件
    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shared by the back button and the four tabs: back finishes the activity, and a tab
            // click greys all tabs, highlights the clicked one and moves the pager to the index
            // stored in that button's tag. The tag is unboxed for setCurrentItem, so
            // TabPagerAdapter must already have tagged the buttons or the click throws.
            int vid = v.getId();
            if(vid == R.id.btnBack){
                finish();
            }
            else if(vid == R.id.btnMenu1){
                resetMenuColors(Activity_TTLOCK_SendPassword.this);
                menuButton1.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
                viewPager.setCurrentItem((Integer)menuButton1.getTag());
            }
            else if(vid == R.id.btnMenu2){
                resetMenuColors(Activity_TTLOCK_SendPassword.this);
                menuButton2.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
                viewPager.setCurrentItem((Integer)menuButton2.getTag());
            } 
            else if(vid == R.id.btnMenu3){
                resetMenuColors(Activity_TTLOCK_SendPassword.this);
                menuButton3.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
                viewPager.setCurrentItem((Integer)menuButton3.getTag());
            }
            else if(vid == R.id.btnMenu4){
                resetMenuColors(Activity_TTLOCK_SendPassword.this);
                menuButton4.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
                viewPager.setCurrentItem((Integer)menuButton4.getTag());
            }
        }
    };
    
    /**
     * Sets all four tab buttons to the unselected grey; the click handler calls it before
     * colouring the chosen tab, so only the clicked tab stays highlighted.
     */
    public static void resetMenuColors(Activity_TTLOCK_SendPassword activity){
        activity.menuButton1.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
        activity.menuButton2.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
        activity.menuButton3.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
        activity.menuButton4.setTextColor(ImageFileUtils.getColor(R.color.baseGray_font));
    }
    
    public TabPagerAdapter pagerAdapter = null;
    /**
     * Holds the pages in index order; TabPagerAdapter's constructor appends the fragments, and
     * getItem, getCount and the indicator width all read this list.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();

    //新分享密码
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The intent's "id" extra is the key into the session's device map; a missing or unknown
        // id gives null.
        device = SessionManager.subDeviceMap.get(getIntent().getStringExtra("id"));
        if(device == null){
            // Without a device the screen cannot be built, so the caller gets RESULT_OK with a
            // "deviceNotFount" flag and the activity closes before init.
            setResult(Activity.RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            finish2();
            return;
        }
        init(this, R.layout.tt_activity_device_send_password);
    }

    @Override
    public void bindEvents() {
        ActivityUtils.setStatusBarColor(this, R.color.app_style);
        //标题栏
        titleView = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(menuClickListener);
        // Uses the device alias, falling back to its name when ActivityUtils.isEmpty reports the
        // alias empty.
        titleView.setText(ActivityUtils.isEmpty(device.alias)?device.name : device.alias);
    }

    /**
     * Needs viewPager, the menu buttons and tabLine to be assigned by initView first, since every
     * step below uses them.
     */
    @Override
    public void initData() {
        //初始化自定义装载器
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        //装载pagerAdapter，绑定ViewPager和pagerAdapter
        viewPager.setAdapter(pagerAdapter);
        
        // The adapter constructor has just tagged every button, so all four become visible; a
        // button left untagged would be hidden.
        menuButton1.setVisibility(menuButton1.getTag()==null?View.GONE:View.VISIBLE);
        menuButton2.setVisibility(menuButton2.getTag()==null?View.GONE:View.VISIBLE);
        menuButton3.setVisibility(menuButton3.getTag()==null?View.GONE:View.VISIBLE);
        menuButton4.setVisibility(menuButton4.getTag()==null?View.GONE:View.VISIBLE);
        
        /* 获取手机的宽度 */
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each tab gets an equal share of the screen width, for example 1080 px / 4 pages = 270
        // px; fragments must not be empty here or the division throws.
        tabWidth = metrics.widthPixels / fragments.size();
        
        // The indicator is a solid bar tabWidth pixels wide and 10 pixels tall, filled with the
        // selected-tab colour.
        Bitmap tempBitmap = Bitmap.createBitmap(tabWidth, 10, Bitmap.Config.ARGB_8888);
        tempBitmap.eraseColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
        tabLine.setImageBitmap(tempBitmap);
    }

    @Override
    public void initView() {
        //主界面ViewPage
        viewPager = (ViewPager) findViewById(R.id.viewPage);
        //下方移动块ImageView
        tabLine = (ImageView) findViewById(R.id.imgTabLine);
        //功能按钮
        menuButton1 = (Button) findViewById(R.id.btnMenu1);
        menuButton2 = (Button) findViewById(R.id.btnMenu2);
        menuButton3 = (Button) findViewById(R.id.btnMenu3);
        menuButton4 = (Button) findViewById(R.id.btnMenu4);
        // Only the first tab starts highlighted, matching the pager's initial page 0.
        menuButton1.setTextColor(ImageFileUtils.getColor(R.color.app_dyn_selection_text));
    }

    @Override
    public void loadData() {
        // Listeners are attached here, so tab clicks do nothing until loadData has run.
        menuButton1.setOnClickListener(menuClickListener);
        menuButton2.setOnClickListener(menuClickListener);
        menuButton3.setOnClickListener(menuClickListener);
        menuButton4.setOnClickListener(menuClickListener);

        //初始化ViewPager控件事件
        viewPager.addOnPageChangeListener(new TabPageChangeListener());
    }
    
    //ViewPager的适配器
    public class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept so destroyItem and instantiateItem can open their own fragment transactions.
         */
        public FragmentManager fm;
        //在初始化方法中，加入我们的Fragment
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            
            // These tags are the page indices that the click handler passes to setCurrentItem.
            menuButton1.setTag(0);
            menuButton2.setTag(1);
            menuButton3.setTag(2);
            menuButton4.setTag(3);
            
            // The four pages differ only in sendType, 1 to 4, and are appended to the activity's
            // fragments list, which getItem then reads by position.
            SendPasswordFragment fragment1 = new SendPasswordFragment();
            fragment1.sendType = 1;
            fragments.add(fragment1);
            SendPasswordFragment fragment2 = new SendPasswordFragment();
            fragment2.sendType = 2;
            fragments.add(fragment2);
            SendPasswordFragment fragment3 = new SendPasswordFragment();
            fragment3.sendType = 3;
            fragments.add(fragment3);
            SendPasswordFragment fragment4 = new SendPasswordFragment();
            fragment4.sendType = 4;
            fragments.add(fragment4);
            
            this.fm = fm;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The fragment is only hidden, not removed, so it stays attached to the manager and
            // keeps its state; instantiateItem shows it again.
            Fragment fragment = fragments.get(position);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.hide(fragment);
            transaction.commit();
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base call finds the fragment already attached or adds the one from getItem;
            // showing it undoes an earlier hide from destroyItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.show(fragment);
            transaction.commit();
            return fragment;
        }
        //获取自定义View
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
        //获取自定义View总数
        @Override
        public int getCount() {
            return fragments.size();
        }
        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged the pager treats
            // every page as removed and asks the adapter for it again.
            return -2;
        }
    }

    /**
     * 实现这个接口就可以监听到页面的滑动切换等事件
     */
    public class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * @param position   当前页面，及你点击滑动的页面
         * @param positionOffset    当前页面偏移的百分比
         * @param positionOffsetPixels   当前页面偏移的像素位置
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The indicator's x offset is tabWidth times the page index plus the scrolled fraction
            // of a tab; with tabWidth 270, position 1 and offset 0.5 it sits at 270 + 135 = 405
            // px.
            Matrix matrix = new Matrix();
            //设置初始偏移
            matrix.setTranslate(tabWidth * position, 0);
            //在动画页面增加偏移
            matrix.postTranslate(tabWidth * positionOffset, 0);
            tabLine.setImageMatrix(matrix);
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
        }
        @Override
        public void onPageSelected(int position) {
        }
    }
}
