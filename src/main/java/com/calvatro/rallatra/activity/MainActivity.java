/*
 * Device detail screen with four fragment pages in a ViewPager, a row of tab icons, and a bar that
 * slides under the active tab label. It reads the BatteryEntity chosen on the list screen and
 * registers itself for BLE callbacks in onStart. On each notification it hands the raw bytes to
 * RallaTraUtil; when that reports a change, the page on screen is refreshed from the same entity.
 * Losing the connection unregisters the callback and finishes the activity, and back only requests
 * a disconnect, so closing goes through that same path. Tab clicks and page swipes both end in
 * setCurrentTab and a setX on the bar.
 */
package com.calvatro.rallatra.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvatro.rallatra.R;
import com.calvatro.rallatra.adapter.MyFragmentPagerAdapter;
import com.calvatro.rallatra.fragment.BaseFragment;
import com.calvatro.rallatra.fragment.BasicInfoFragment;
import com.calvatro.rallatra.fragment.BuyFragment;
import com.calvatro.rallatra.fragment.EventsFragment;
import com.calvatro.rallatra.fragment.UTCFragment;

import java.util.ArrayList;
import java.util.List;

import rallatra.topband.lib_ble.BLEManager;
import rallatra.topband.lib_ble.BaseUtil;
import rallatra.topband.lib_ble.constant.Constant;
import rallatra.topband.lib_ble.entity.BatteryEntity;
import rallatra.topband.lib_ble.utils.LogHelper;
import rallatra.topband.lib_ble.utils.RallaTraUtil;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the Parcelable BatteryEntity passed from BleListActivity.
     */
    public static final String DATA = "device";

    private TextView text_version;
    private ImageView ivBattery, ivPara, ivCharge, ivBuy;
    private TextView tvBasic, tvParra, tvCharge, tvBuy;
    private View iv_bottom;

    private ViewPager viewpage;
    private List<Fragment> mFragments;
    private BatteryEntity batteryEntity;

    /**
     * Screen positions of the four tab labels, filled 50 ms after onCreate; until then they are
     * all zero, so the bar sits at x 0.
     */
    private int[] location1 = new int[2];
    private int[] location2 = new int[2];
    private int[] location3 = new int[2];
    private int[] location4 = new int[2];
    private int pading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initUi();
        initLinstener();
        initData();
        // The delay gives layout time to run before the label positions are read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvBasic.getLocationOnScreen(location1);
                tvParra.getLocationOnScreen(location2);
                tvCharge.getLocationOnScreen(location3);
                tvBuy.getLocationOnScreen(location4);
                iv_bottom.setX(location1[0]);
                // Spacing between the first two labels, used to interpolate the bar while swiping;
                // with labels left to right at x 0 and 270, pading is -270, and at page 0 with
                // offset 0.5 the bar goes to 0 - (-270 * 0.5) = 135.
                pading = location1[0] - location2[0];
            }
        }, 50);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart so this screen takes over status callbacks again each time it
        // becomes visible.
        BLEManager.getInstance().setBleConnectStatuesCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish the activity directly; finishing happens in
        // onConnectedChanged once status 2 arrives.
        BLEManager.getInstance().disConnect();
    }

    private void initUi() {
        text_version = (TextView) findViewById(R.id.text_version);
        text_version.setText(getString(R.string.version) + BaseUtil.getVersionName(this));

        tvBasic = (TextView) findViewById(R.id.tv_basic);
        tvParra = (TextView) findViewById(R.id.tv_parra);
        tvCharge = (TextView) findViewById(R.id.tv_charge);
        tvBuy = (TextView) findViewById(R.id.tv_buy);

        ivBattery = (ImageView) findViewById(R.id.iv_battery);
        ivPara = (ImageView) findViewById(R.id.iv_para);
        ivCharge = (ImageView) findViewById(R.id.iv_charge);
        ivBuy = (ImageView) findViewById(R.id.iv_buy);
        iv_bottom = findViewById(R.id.iv_bottom);
        int widthPixels = BaseUtil.getWindowMetrics(this).widthPixels;
        // The bar is a quarter of the screen width, one slot per tab.
        iv_bottom.getLayoutParams().width = widthPixels / 4;
        viewpage = (ViewPager) findViewById(R.id.viewpage);

    }

    private void initData() {
        // The entity from the list screen; fragment refreshes and the status 4 reconnect all use
        // this one object.
        batteryEntity = getIntent().getParcelableExtra(DATA);
        mFragments = new ArrayList<>();
        mFragments.add(new BasicInfoFragment());
        mFragments.add(new UTCFragment());
        mFragments.add(new EventsFragment());
        mFragments.add(new BuyFragment());
        // A limit of 4 keeps every page alive, so all four fragments stay attached while the user
        // switches pages.
        viewpage.setOffscreenPageLimit(4);
        setCurrentTab(0);
        MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mFragments);
        viewpage.setAdapter(adapter);
    }

    private void initLinstener() {
        ivBattery.setOnClickListener(this);
        ivCharge.setOnClickListener(this);
        ivPara.setOnClickListener(this);
        ivBuy.setOnClickListener(this);
        viewpage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                float startX = 0;
                // position is the leftmost visible page and positionOffset runs from 0 to 1 toward
                // the next one, so the bar moves from that page's label by the label spacing times
                // the offset.
                switch (position) {
                    case 0:
                        startX = location1[0] - pading * positionOffset;
                        break;
                    case 1:
                        startX = location2[0] - pading * positionOffset;
                        break;
                    case 2:
                        startX = location3[0] - pading * positionOffset;
                        break;
                    case 3:
                        startX = location4[0] - pading * positionOffset;
                        break;
                    default:
                        startX = location1[0];
                        break;
                }
                iv_bottom.setX(startX);
            }

            @Override
            public void onPageSelected(int position) {
                // Only the visible page is refreshed in onNotification, so the newly selected page
                // is handed the current entity here to catch up.
                BaseFragment fragment = (BaseFragment) mFragments.get(viewpage.getCurrentItem());
                fragment.activityNotifiDataChange(batteryEntity);
                setCurrentTab(position);
                float startX = 0;
                switch (position) {
                    case 0:
                        startX = location1[0];
                        break;
                    case 1:
                        startX = location2[0];
                        break;
                    case 2:
                        startX = location3[0];
                        break;
                    case 3:
                        startX = location4[0];
                        break;
                    default:
                        startX = location1[0];
                        break;
                }

                // Snaps the bar exactly onto the selected label once the swipe settles.
                iv_bottom.setX(startX);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Icon order differs from field order: ivPara is page 1 and ivCharge page 2.
        if (v == ivBattery) {
            viewpage.setCurrentItem(0);
            setCurrentTab(0);
        } else if (v == ivCharge) {
            viewpage.setCurrentItem(2);
            setCurrentTab(2);
        } else if (v == ivPara) {
            viewpage.setCurrentItem(1);
            setCurrentTab(1);
        } else if (v == ivBuy) {
            viewpage.setCurrentItem(3);
            setCurrentTab(3);
        }
    }

    /**
     * Highlights the selected icon with c_8d8d8d, sets the other three to c_262626 and shows only
     * that page's label; positions outside 0 to 3 change nothing.
     */
    private void setCurrentTab(int position) {
        //设置应该显示的图片
        switch (position) {
            case 0:
                ivBattery.setBackgroundResource(R.color.c_8d8d8d);
                ivCharge.setBackgroundResource(R.color.c_262626);
                ivPara.setBackgroundResource(R.color.c_262626);
                ivBuy.setBackgroundResource(R.color.c_262626);
                tvBasic.setVisibility(View.VISIBLE);
                tvParra.setVisibility(View.INVISIBLE);
                tvCharge.setVisibility(View.INVISIBLE);
                tvBuy.setVisibility(View.INVISIBLE);

                break;
            case 1:
                ivBattery.setBackgroundResource(R.color.c_262626);
                ivPara.setBackgroundResource(R.color.c_8d8d8d);
                ivCharge.setBackgroundResource(R.color.c_262626);
                ivBuy.setBackgroundResource(R.color.c_262626);
                tvBasic.setVisibility(View.INVISIBLE);
                tvParra.setVisibility(View.VISIBLE);
                tvCharge.setVisibility(View.INVISIBLE);
                tvBuy.setVisibility(View.INVISIBLE);
                break;
            case 2:
                ivBattery.setBackgroundResource(R.color.c_262626);
                ivCharge.setBackgroundResource(R.color.c_8d8d8d);
                ivPara.setBackgroundResource(R.color.c_262626);
                ivBuy.setBackgroundResource(R.color.c_262626);
                tvBasic.setVisibility(View.INVISIBLE);
                tvParra.setVisibility(View.INVISIBLE);
                tvCharge.setVisibility(View.VISIBLE);
                tvBuy.setVisibility(View.INVISIBLE);
                break;
            case 3:
                ivBattery.setBackgroundResource(R.color.c_262626);
                ivCharge.setBackgroundResource(R.color.c_262626);
                ivPara.setBackgroundResource(R.color.c_262626);
                ivBuy.setBackgroundResource(R.color.c_8d8d8d);
                tvBasic.setVisibility(View.INVISIBLE);
                tvParra.setVisibility(View.INVISIBLE);
                tvCharge.setVisibility(View.INVISIBLE);
                tvBuy.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

    }

    @Override
    public void onWrite(String uuid, int status) {
        super.onWrite(uuid, status);
        LogHelper.i("test", "onWrite==" + uuid);
    }

    @Override
    public void onRead(byte[] data) {
        super.onRead(data);
    }

    @Override
    public void onNotification(byte[] data) {
        super.onNotification(data);

        // Only the page on screen is refreshed; the others catch up in onPageSelected.
        BaseFragment fragment = (BaseFragment) mFragments.get(viewpage.getCurrentItem());
        // handleMessage is given batteryEntity, and the fragment is refreshed with that same
        // object only when it returns true.
        if (RallaTraUtil.handleMessage(RallaTraUtil.broadcastUpdate(data), batteryEntity)) {
            fragment.activityNotifiDataChange(batteryEntity);
        }
    }

    @Override
    public void onServicesDiscovered(int status) {
        super.onServicesDiscovered(status);
        // 3: services discovered, 4: discovery failed, reconnect
        if (status == 3) {
            BLEManager.getInstance().setCharacteristicNotification(
                    BLEManager.getInstance().getGattCharacteristic(Constant.UUID_SERVICE, Constant.UUID_NOTIFY), true);
        } else if (status == 4) {
            // Status 4 reconnects to the same device instead of leaving the screen.
            BLEManager.getInstance().connect(true, batteryEntity.getBluetoothDevice());
        }
    }

    @Override
    public void onConnectedChanged(int status) {
        super.onConnectedChanged(status);
        // 2: disconnected
        if (status == 2) {
            //断开
            BLEManager.getInstance().setBleConnectStatuesCallback(null);
            // The callback is cleared before finishing so later BLE events do not reach this
            // closing activity; BleListActivity registers itself again when a device is tapped.
            this.finish();

        }
    }

}
