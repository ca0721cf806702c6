/*
 * Shows nothing itself: it primes the shared link manager with the application context, builds the
 * device from the uid, IP and port resources, passes it in a DeviceInfoCache to
 * ControlDeviceActivity and finishes, so Back from there leaves the app.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.Intent;
import android.os.Bundle;

import com.valnotix.hlk_sw16.dao.DeviceInfoCache;
import com.valnotix_library.model.GDevice;
import com.valnotix_library.tcp.SocketThreadManager;

/** 启动界面：打开设置中的设备 */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SocketThreadManager.sharedInstance(getApplicationContext());
		GDevice gDevice = new GDevice(getString(R.string.device_uid), getString(R.string.device_ip),
				getResources().getInteger(R.integer.device_port));
		Intent intent = new Intent(this, ControlDeviceActivity.class);
		intent.putExtra("device", new DeviceInfoCache(gDevice));
		startActivity(intent);
		finish();
	}
}
