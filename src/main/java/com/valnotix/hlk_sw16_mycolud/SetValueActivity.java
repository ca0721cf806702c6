/*
 * Shows the uid of the DeviceInfoCache passed as the "device" extra in a bare TextView; started
 * without that extra, getUid throws a NullPointerException.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.os.Bundle;
import android.widget.TextView;

import com.valnotix.hlk_sw16.dao.DeviceInfoCache;

/** 设置界面：显示传递过来的设备 */
public class SetValueActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceInfoCache device = (DeviceInfoCache) getIntent().getSerializableExtra("device");
		TextView tvDevice = new TextView(this);
		tvDevice.setText(device.getUid());
		setContentView(tvDevice);
	}
}
