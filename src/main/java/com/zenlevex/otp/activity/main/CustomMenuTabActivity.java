/*
 * Hosts the three-tab main screen: each tab's page is a child activity started through a
 * LocalActivityManager and shown as one page of a ViewPager, while a TabHost supplies the bottom
 * tab indicators. initView builds the pages in order: the add page, an OTP page whose target
 * depends on whether exactly one token is stored and on that token's type, and the settings page.
 * Tab clicks, page swipes and the startup selection each keep the pager position and the blue/gray
 * indicator colors in step by hand. The static tabHost lets other code switch tabs through
 * setTabItemSel once initView has run.
 */
package com.zenlevex.otp.activity.main;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.zenlevex.otp.activity.R;
import com.zenlevex.otp.activity.helper.OtpHelper;
import com.zenlevex.otp.activity.token.CrOtpSelectActivity;
import com.zenlevex.otp.activity.token.HotpGenActivity;
import com.zenlevex.otp.activity.token.TotpGenActivity;
import com.zenlevex.otp.entity.Constant;
import com.zenlevex.otp.entity.Token;
import com.zenlevex.otp.mobile.api.OTPMInt;
import com.zenlevex.otp.mobile.api.OTPMobileAPI;
import com.zenlevex.otp.service.token.ITokenService;
import com.zenlevex.otp.service.token.TokenFactory;
import com.zenlevex.otp.utils.StrTool;

import java.util.ArrayList;
import java.util.List;

public class CustomMenuTabActivity extends TabActivity {
    /**
     * Owns the embedded child activities; it is created in onCreate before initView because
     * getView starts every page through it.
     */
    @SuppressWarnings("deprecation")
    private LocalActivityManager manager = null;
    private ViewPager viewPager;
    private List<View> listViews;
    /**
     * Number of tabs, taken from the length of Constant.TabValue.mTabClassArray; the tab loop
     * indexes the text and image arrays with the same bound.
     */
    private int count = 0;
    /**
     * Static so setTabItemSel can reach it without an instance; it holds the TabHost of the last
     * instance that ran initView and is null before that.
     */
    private static TabHost tabHost;
    private LayoutInflater layoutInflater;
    /**
     * These and the image views below are assigned by getTabItemView while the tab loop runs, so
     * nothing may recolor them before that loop.
     */
    private TextView addTv, tokenTv, settingTv;
    private ImageView addIv, tokenIv, settingIv;
    /**
     * Token list loaded in initView; a non-empty list makes the OTP page the starting page, and a
     * single entry makes getTabItemIntent target that token's generator.
     */
    List<String> tList;
    ITokenService tokenService = TokenFactory.getTokenInstance(this);
    private String addStr, otpStr, setStr;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 30 the decor fits the content to the system window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
        }
        setContentView(R.layout.main_tab_layout);
        App.getInstance().addActiveList(this);
        App.getInstance().initPush();
        // True selects single mode, in which the manager keeps only one child activity resumed;
        // dispatchCreate must follow so saved child state is restored before initView starts the
        // children.
        manager = new LocalActivityManager(this, true);
        manager.dispatchCreate(savedInstanceState);
        initView();
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        tabHost = getTabHost();
        layoutInflater = LayoutInflater.from(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        addStr = getResources().getString(R.string.menu_add);
        otpStr = getResources().getString(R.string.menu_otp);
        setStr = getResources().getString(R.string.menu_set);
        count = Constant.TabValue.mTabClassArray.length;
        tList = OtpHelper.tokenList(this);
        listViews = new ArrayList<>();
        // Page 0 is the add page; each page view is the decor view of a child activity started
        // under the label passed to getView.
        Intent addIntent = new Intent(this, Constant.TabValue.mTabClassArray[0]);
        listViews.add(getView(addStr, addIntent));
        // With exactly one stored token, the OTP page opens straight into that token's generator
        // instead of the default class at index 1.
        List<Token> list = tokenService.select("1=1");
        if (list != null && list.size() == 1) {
            Intent otpIntent = new Intent();
            Token token_ = tokenService.findTkn("1=1");
            OTPMInt otpmInt = new OTPMInt();
            // Reads the token's type attribute into otpmInt.value from its activation code and
            // password; for a token whose status equals OTPTOKEN_OLD_STATUS the stored type
            // replaces that value.
            OTPMobileAPI.getTokenAttr(token_.getActCode(), token_.getActPwd(),
                    Constant.OTPM_TOKEN_ATTR_TYPE, otpmInt);
            if (token_.getStatus() == Constant.OTPTOKEN_OLD_STATUS) {
                otpmInt.value = token_.getType();
            }
            // 0 maps to HotpGenActivity, 1 and 25 to TotpGenActivity, 2 and 24 to
            // CrOtpSelectActivity.
            switch (otpmInt.value) {
                case 0:
                    otpIntent.setClass(this, HotpGenActivity.class);
                    break;
                case 1:
                    otpIntent.setClass(this, TotpGenActivity.class);
                    break;
                case 2:
                    otpIntent.setClass(this, CrOtpSelectActivity.class);
                    break;
                case 25:
                    otpIntent.setClass(this, TotpGenActivity.class);
                    break;
                case 24:
                    otpIntent.setClass(this, CrOtpSelectActivity.class);
                    break;
                default:
                    break;
            }
            // The generator receives the token number, its name and mark "0" as extras;
            // getTabItemIntent builds the same extras.
            Bundle bundle = new Bundle();
            bundle.putString("tokenNum", token_.getToken());
            bundle.putString("tokenName", token_.getTknname());
            bundle.putString("mark", "0");
            otpIntent.putExtras(bundle);
            listViews.add(getView(otpStr, otpIntent));
        } else {
            Intent otpIntent = new Intent(this, Constant.TabValue.mTabClassArray[1]);
            listViews.add(getView(otpStr, otpIntent));
        }
        Intent settingIntent = new Intent(this, Constant.TabValue.mTabClassArray[2]);
        listViews.add(getView(setStr, settingIntent));
        // Pages keep list order, so page index equals tab index (0 add, 1 OTP, 2 settings), which
        // the listeners below rely on.
        viewPager.setAdapter(new MyPageAdapter(listViews));
        // Each tab gets its indicator from getTabItemView and its content intent from
        // getTabItemIntent; indicators must be created here before any recoloring code runs.
        for (int i = 0; i < count; i++) {
            String title = getResources().getString(Constant.TabValue.mTextviewArray[i]);
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(title).setIndicator(getTabItemView(i))
                    .setContent(getTabItemIntent(i));
            tabHost.addTab(tabSpec);
            // Copied into a final local so the anonymous listener captures this iteration's index.
            final int tabIndex = i;
            // Replacing the widget's own click listener means the pager follows the click, and
            // only the first tab also moves the TabHost through setTabItemSel.
            tabHost.getTabWidget().getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each branch selects the page and paints the chosen tab blue and the other
                    // two gray; the same three patterns repeat in the startup selection and the
                    // page listener.
                    if (tabIndex == 0) {
                        viewPager.setCurrentItem(0);
                        setTabItemSel(0);
                        addIv.setImageResource(R.drawable.tab_add_blue);
                        tokenIv.setImageResource(R.drawable.tab_otp_gray);
                        settingIv.setImageResource(R.drawable.tab_setting_gray);
                        addTv.setTextColor(getResources().getColor(R.color.blue));
                        tokenTv.setTextColor(getResources().getColor(R.color.gray));
                        settingTv.setTextColor(getResources().getColor(R.color.gray));
                    } else if (tabIndex == 1) {
                        viewPager.setCurrentItem(1);
                        tokenIv.setImageResource(R.drawable.tab_otp_blue);
                        addIv.setImageResource(R.drawable.tab_add_gray);
                        settingIv.setImageResource(R.drawable.tab_setting_gray);
                        tokenTv.setTextColor(getResources().getColor(R.color.blue));
                        addTv.setTextColor(getResources().getColor(R.color.gray));
                        settingTv.setTextColor(getResources().getColor(R.color.gray));
                    } else if (tabIndex == 2) {
                        viewPager.setCurrentItem(2);
                        settingIv.setImageResource(R.drawable.tab_setting_blue);
                        addIv.setImageResource(R.drawable.tab_add_gray);
                        tokenIv.setImageResource(R.drawable.tab_otp_gray);
                        settingTv.setTextColor(getResources().getColor(R.color.blue));
                        addTv.setTextColor(getResources().getColor(R.color.gray));
                        tokenTv.setTextColor(getResources().getColor(R.color.gray));
                    }
                }
            });
        }
        // Starting page: the OTP tab when any token exists; otherwise the add tab, with pinState
        // in the setPin preferences reset to false.
        if (StrTool.listNotNull(tList)) {
            viewPager.setCurrentItem(1);
            tokenIv.setImageResource(R.drawable.tab_otp_blue);
            addIv.setImageResource(R.drawable.tab_add_gray);
            settingIv.setImageResource(R.drawable.tab_setting_gray);
            tokenTv.setTextColor(getResources().getColor(R.color.blue));
            addTv.setTextColor(getResources().getColor(R.color.gray));
            settingTv.setTextColor(getResources().getColor(R.color.gray));
        } else {
            SharedPreferences prefs = getSharedPreferences("setPin", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pinState", false);
            // commit writes synchronously, so the flag is stored before the method goes on.
            editor.commit();
            viewPager.setCurrentItem(0);
            addIv.setImageResource(R.drawable.tab_add_blue);
            tokenIv.setImageResource(R.drawable.tab_otp_gray);
            settingIv.setImageResource(R.drawable.tab_setting_gray);
            addTv.setTextColor(getResources().getColor(R.color.blue));
            tokenTv.setTextColor(getResources().getColor(R.color.gray));
            settingTv.setTextColor(getResources().getColor(R.color.gray));
        }
        // Keeps the indicator colors in step with swipes; it is registered after the starting page
        // is set, which is why the startup selection above colors the tabs itself.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    // Selecting the page that is already current returns early inside ViewPager,
                    // so this call does not re-enter the listener.
                    viewPager.setCurrentItem(0);
                    addIv.setImageResource(R.drawable.tab_add_blue);
                    tokenIv.setImageResource(R.drawable.tab_otp_gray);
                    settingIv.setImageResource(R.drawable.tab_setting_gray);
                    addTv.setTextColor(getResources().getColor(R.color.blue));
                    tokenTv.setTextColor(getResources().getColor(R.color.gray));
                    settingTv.setTextColor(getResources().getColor(R.color.gray));
                } else if (position == 1) {
                    viewPager.setCurrentItem(1);
                    tokenIv.setImageResource(R.drawable.tab_otp_blue);
                    addIv.setImageResource(R.drawable.tab_add_gray);
                    settingIv.setImageResource(R.drawable.tab_setting_gray);
                    tokenTv.setTextColor(getResources().getColor(R.color.blue));
                    addTv.setTextColor(getResources().getColor(R.color.gray));
                    settingTv.setTextColor(getResources().getColor(R.color.gray));
                } else if (position == 2) {
                    viewPager.setCurrentItem(2);
                    settingIv.setImageResource(R.drawable.tab_setting_blue);
                    addIv.setImageResource(R.drawable.tab_add_gray);
                    tokenIv.setImageResource(R.drawable.tab_otp_gray);
                    settingTv.setTextColor(getResources().getColor(R.color.blue));
                    addTv.setTextColor(getResources().getColor(R.color.gray));
                    tokenTv.setTextColor(getResources().getColor(R.color.gray));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        // When App.modifySuccConstant is 1 the settings page opens once and the flag returns to 0;
        // the page listener is registered by now, so it recolors the indicators for this jump.
        if (App.getInstance().modifySuccConstant == 1) {
            viewPager.setCurrentItem(2);
            App.getInstance().modifySuccConstant = 0;
        }
    }

    /**
     * Inflates one tab indicator, keeps its image and label in the per-tab fields (0 add, 1 OTP, 2
     * settings) for later recoloring, and fills them from the Constant.TabValue arrays at index i.
     */
    private View getTabItemView(int i) {
        View view = layoutInflater.inflate(R.layout.tab_item_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        TextView textView = (TextView) view.findViewById(R.id.textview);

        if (i == 0) {
            addIv = imageView;
            addTv = textView;
        } else if (i == 1) {
            tokenIv = imageView;
            tokenTv = textView;
        } else if (i == 2) {
            settingIv = imageView;
            settingTv = textView;
        }
        if (imageView != null) {
            imageView.setImageResource(Constant.TabValue.mImageViewArray[i]);
        }
        textView.setText(Constant.TabValue.mTextviewArray[i]);
        return view;
    }

    /**
     * Builds the TabHost content intent for tab i: for the OTP tab with exactly one entry in tList
     * it repeats the type lookup from initView and targets the matching generator with the same
     * extras; for all other cases it uses the class at index i of mTabClassArray.
     */
    private Intent getTabItemIntent(int i) {
        Intent intent = new Intent();
        if (i == 1 && StrTool.listNotNull(tList) && tList.size() == 1) {
            Token token_ = tokenService.findTkn("1=1");
            OTPMInt otpmInt = new OTPMInt();
            OTPMobileAPI.getTokenAttr(token_.getActCode(), token_.getActPwd(),
                    Constant.OTPM_TOKEN_ATTR_TYPE, otpmInt);
            if (token_.getStatus() == Constant.OTPTOKEN_OLD_STATUS) {
                otpmInt.value = token_.getType();
            }
            switch (otpmInt.value) {
                case 0:
                    intent.setClass(this, HotpGenActivity.class);
                    break;
                case 1:
                    intent.setClass(this, TotpGenActivity.class);
                    break;
                case 2:
                    intent.setClass(this, CrOtpSelectActivity.class);
                    break;
                case 25:
                    intent.setClass(this, TotpGenActivity.class);
                    break;
                case 24:
                    intent.setClass(this, CrOtpSelectActivity.class);
                    break;
                default:
                    break;
            }
            Bundle bundle = new Bundle();
            bundle.putString("tokenNum", token_.getToken());
            bundle.putString("tokenName", token_.getTknname());
            bundle.putString("mark", "0");
            intent.putExtras(bundle);
        } else {
            intent.setClass(this, Constant.TabValue.mTabClassArray[i]);
        }
        return intent;
    }

    /**
     * Static entry point for switching the TabHost's current tab; initView must have run at least
     * once, since tabHost is set there.
     */
    public static void setTabItemSel(int tabIndex) {
        tabHost.setCurrentTab(tabIndex);
    }

    @SuppressWarnings("deprecation")
    private View getView(String id, Intent intent) {
        // Starts the child activity registered under id, with the localized tab name as that id,
        // and returns its window's decor view for use as a pager page.
        return manager.startActivity(id, intent).getDecorView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sends the user to the home screen, so this activity and its child
        // pages stay alive instead of finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Serves the pre-built page views: pages are never recreated, instantiateItem re-adds the
     * stored view and returns it as the key, destroyItem detaches it, and isViewFromObject matches
     * by identity.
     */
    private class MyPageAdapter extends PagerAdapter {
        private List<View> list;

        private MyPageAdapter(List<View> list) {
            this.list = list;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(list.get(position));
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(list.get(position));
            return list.get(position);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved; the page views are rebuilt by initView whenever the
            // activity is created.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

}
