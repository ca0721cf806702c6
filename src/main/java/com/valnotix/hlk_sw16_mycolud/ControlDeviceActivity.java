/*
 * Shows a control screen for one 16-channel device and drives it by sending 20-byte command
 * frames, written as hex text, through GlinkAgent. onCreate must load the button rows before
 * initUI, because initUI reads 16 entries from buttonList. It also registers the receiver before
 * the first query frame goes out, so that replies can be caught. Pipe replies arrive as LAN or WAN
 * broadcasts and are reassembled into frames in separate buffers. redData then dispatches each
 * frame by its byte 1, either to the view or as a further broadcast. runRefreshTime is rescheduled
 * from the device's own time replies, and the LAN/WAN status broadcasts keep NowDevice's state and
 * the title in step.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valnotix.hlk_sw16.dao.ButtonInfoCache;
import com.valnotix.hlk_sw16.dao.ButtonInfoDao;
import com.valnotix.hlk_sw16.dao.DeviceInfoCache;
import com.valnotix_library.interFace.MessageEntity;
import com.valnotix_library.service.GlinkAgent;
import com.valnotix_library.tcp.SocketThreadManager;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;

public class ControlDeviceActivity extends BaseActivity {

	//打开的操作
	private static final byte OPEN = 1;
	
	//关闭的操作
	private static final byte CLOSE = 2;
	
	//用户传递过来的设备信息
	private DeviceInfoCache NowDevice = null;
	
	/**
	 * Slot k holds the view for channel k once initUI runs; every handler iterates all 16 slots,
	 * so none may stay null.
	 */
	private DefinedSwitchView[] switchViews = new DefinedSwitchView[16];
	private ArrayList<ButtonInfoCache> buttonList = new ArrayList<ButtonInfoCache>();
	
	//全选
	private Switch  switchAll;
	
	//标题
	private TextView m_tvName = null;
	private TextView m_tvTime = null;
	/**
	 * Set by the calibrate button and cleared when the confirmation broadcast arrives, so the
	 * success toast appears only after a calibration the user asked for.
	 */
	private boolean  IS_Time_Check = false;
	
	//多按钮控制时的执行时间
	private ReceiveDataClass rdcRunable;
	private static Thread  rdc;
	private EditText edSpeed;
	
	/** 用于更新按钮状态的Action */
    public static final String UPDATE_BUTTON_STATE = "UPDATE_BUTTON_STATE";
    
    /** 用于更新按钮名称的Action */
    public static final String UPDATE_BUTTON_NAME = "UPDATE_BUTTON_NAME";
    
    /** 用于请求数据以更新时间的Action */
    public static final String REQUEST_DATA_BY_TIME_CHECK = "REQUEST_DATA_BY_TIME_CHECK";
    public static final String REQUEST_DATA_BY_TIME_AUTO = "REQUEST_DATA_BY_TIME_AUTO";
    
    /** 连接成功 */
    public static final String CONNECTION_SUCCESS = "CONNECTION_SUCCESS";
    
    private static Socket socket;
	
    private String flag;//上一个界面传递过来的标志
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_controldevice);
		
		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.tvSetValue).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(ControlDeviceActivity.this, SetValueActivity.class);
				intent.putExtra("device", NowDevice);
				startActivity(intent);
			}
		});
		
		//初始化上一个界面传递过来的数据
		NowDevice = (DeviceInfoCache)getIntent().getSerializableExtra("device");
		flag = getIntent().getStringExtra("flag");
		//根据设备MAC地址从数据库取出该设备的按钮信息
		ButtonInfoDao dao = new ButtonInfoDao(this);
		buttonList = dao.queryAllDevice(NowDevice.getUid());
		
		//如果给的设备不存在，默认都插入一个
		if(buttonList.size()==0){
			// Seeds ids 0..15 with display names "1".."16"; for example i = 0 stores id 0 named
			// "1".
			for (int i = 0; i < 16; i++) {
				ButtonInfoCache bic = new ButtonInfoCache(i, (i+1)+"", NowDevice.getUid());
				dao.insertSingleData(bic);
			}
			
			//重新添加，再取一次
			buttonList = dao.queryAllDevice(NowDevice.getUid());
		}
		dao.closeDb();
		
		initUI();
		
		findViewById(R.id.btnJiaoZhun).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Set before sending so that the REQUEST_DATA_BY_TIME_CHECK reply shows the toast.
				IS_Time_Check =true;  
				byte[] iDateForBLE = new byte[] {(byte) 0xAA, (byte) 0x0F, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0xbb};
				
				Calendar time = Calendar.getInstance();
				// Keeps the year within one byte: year 2000+n becomes n.
				int iYear = time.get(Calendar.YEAR)-2000;
				// Calendar.MONTH is zero-based, so +1 gives 1..12.
				int iMonth = time.get(Calendar.MONTH)+1;
				int iday = time.get(Calendar.DATE);
				int iHour = time.get(Calendar.HOUR_OF_DAY);
				int iMinute = time.get(Calendar.MINUTE);
				int iSecond = time.get(Calendar.SECOND);
				// DAY_OF_WEEK runs Sunday=1..Saturday=7, so −1 gives 0..6 with Sunday as 0. The
				// remap below turns that into Monday=1..Sunday=7.
				int iWeek = time.get(Calendar.DAY_OF_WEEK)-1;

				System.out.println(iYear+"/"+iMonth+"/"+iday+" "+iHour+":"+iMinute+":"+iSecond+"-"+iWeek);
				//如果是星期日，改成7
				iWeek=iWeek==0?7:iWeek;
				
				// Byte 1 is replaced by this request's command code; bytes 2..8 then carry second,
				// minute, hour, day, month, weekday and year, and the remaining bytes keep their
				// 0x01 filler.
				iDateForBLE[1] = 0x0D;
				iDateForBLE[2] = (byte) iSecond;        	//秒
		        iDateForBLE[3] = (byte) iMinute;        	//分  
		        iDateForBLE[4] = (byte) iHour;          	//时  
		        iDateForBLE[5] = (byte) iday;           	//日 
		        iDateForBLE[6] = (byte) iMonth;         	//月  
		        iDateForBLE[7] = (byte) iWeek;          	//星期
		        iDateForBLE[8] = (byte) (iYear);        //年
		        
		        // Every send in this class follows the same path: frame to hex text, wrapped with
		        // the device uid, then passed to GlinkAgent with the device handle.
		        String data = BaseVolume.bytesToHexString(iDateForBLE);
		        MessageEntity msgEntity  = new MessageEntity(data, "000000",NowDevice.getUid());
				
		        GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msgEntity, null);
				
			}
			
		});
		
		findViewById(R.id.btnAllOpen).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Collects only the views whose selection check is on; with none selected the
				// click does nothing.
				ArrayList<DefinedSwitchView> arrayList = new ArrayList<DefinedSwitchView>();
				for(DefinedSwitchView switchView : switchViews) {
					if(switchView.isSelectChecked()){
						arrayList.add(switchView);
					}
				}
				
				if(arrayList.size() == 0) {
					return;
				}
				
				// With all 16 selected, a single frame carries OPEN for every channel in bytes
				// 2..17. Any smaller selection falls back to one frame per channel, sent with a
				// delay between them.
				if(arrayList.size() == 16) {
					byte[] iDateForBLE = new byte[] {(byte) 0xAA, (byte) 0x0F, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0xbb };
					iDateForBLE[1] = 10;
					for(int i = 0; i < 16; i++) {
						iDateForBLE[i+2] = OPEN;
					}

					String data = BaseVolume.bytesToHexString(iDateForBLE);
					MessageEntity msgEntity  = new MessageEntity(data, "000000",NowDevice.getUid());
					
					GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msgEntity, null);
				} else {
					setAllCtrByNum(arrayList, true);
				}
			}
		});
		
		findViewById(R.id.btnAllClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<DefinedSwitchView> arrayList = new ArrayList<DefinedSwitchView>();
				for(DefinedSwitchView switchView : switchViews) {
					if(switchView.isSelectChecked()){
						arrayList.add(switchView);
					}
				}
				
				if(arrayList.size() == 0) {
					return;
				}
				
				if(arrayList.size() == 16) {
					byte[] iDateForBLE = new byte[] {(byte) 0xAA, (byte) 0x0F, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0xbb };
					iDateForBLE[1] = 11;
					for(int i = 0; i < 16; i++) {
						iDateForBLE[i+2] = CLOSE;
					}
					
					String data = BaseVolume.bytesToHexString(iDateForBLE);
					MessageEntity msgEntity  = new MessageEntity(data, "000000",NowDevice.getUid());
					
					GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msgEntity, null);
				} else {
					setAllCtrByNum(arrayList, false);
				}
			}
		});
		
		//新建一个注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_BUTTON_STATE);
        intentFilter.addAction(UPDATE_BUTTON_NAME);
        intentFilter.addAction("DEVICE_STATUS_LAN");
        intentFilter.addAction("DEVICE_STATUS_WAN");
        intentFilter.addAction(REQUEST_DATA_BY_TIME_CHECK);
        intentFilter.addAction(REQUEST_DATA_BY_TIME_AUTO);
        intentFilter.addAction(CONNECTION_SUCCESS);
        
        intentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
        intentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
        registerReceiver(broadcastReceiver, intentFilter);
        
		byte[] iDateForBLE = new byte[] {(byte) 0xAA, (byte) 0x0F, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0xBB };
		iDateForBLE[1] = 0x1E;
		String data = BaseVolume.bytesToHexString(iDateForBLE);
		MessageEntity msgEntity  = new MessageEntity(data, "000000",NowDevice.getUid());
		
		GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msgEntity, null);
		handler.post(runRefreshTime);
	}
	
	//0~15轮询控制
	int iNumber = 0;
	/**
	 * Delay in milliseconds between the per-channel frames of setAllCtrByNum; 200 when the speed
	 * field is empty.
	 */
	int iSpeed = 200;
	/**
	 * Built when the activity is constructed, so it posts to the main thread; it is used only to
	 * schedule runRefreshTime.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Sends one frame per selected view from a background thread, waiting iSpeed ms after each.
	 * Byte 2 holds the view's id and byte 3 holds OPEN or CLOSE. For example, 3 views at the
	 * default 200 ms give 3 frames roughly 200 ms apart.
	 */
	private void setAllCtrByNum(final ArrayList<DefinedSwitchView> arrayList, final Boolean isAction) {
		iNumber = 0;
		if(edSpeed.getText().toString().equalsIgnoreCase("")){
			iSpeed=200;
		}else{
			// The text is parsed as a decimal millisecond count; text that is not an integer makes
			// parseInt throw NumberFormatException inside the click handler.
			iSpeed = Integer.parseInt(edSpeed.getText().toString());
		}
		
		new Thread(new Runnable() {
			// This counter belongs to the thread and shadows the activity field, so only it
			// advances the loop.
			int iNumber = 0;
			@Override
			public void run() {
				while(iNumber < arrayList.size())
				{
					DefinedSwitchView switchView = arrayList.get(iNumber);
					
					byte[] iDateForBLE = new byte[] {(byte) 0xAA, (byte) 0x0F, (byte) 0x01, isAction ? OPEN : CLOSE, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0xbb };
					// The id comes from buttonList through setID in initUI, so seeded rows give
					// 0..15.
					iDateForBLE[2] = (byte)switchView.getID();
					String data = BaseVolume.bytesToHexString(iDateForBLE);
					MessageEntity msgEntity  = new MessageEntity(data, "000000",NowDevice.getUid());
					
					GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msgEntity, null);
				
					try {
						Thread.sleep(iSpeed);
						// Advanced only after a full sleep: an interrupt leaves the counter
						// unchanged, so the same channel's frame is sent again.
						iNumber++;
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
		}).start();
	}
	
	private void initUI(){
		m_tvName = (TextView) findViewById(R.id.header_title);
		m_tvTime = (TextView) findViewById(R.id.tvTime);
		switchAll = (Switch)findViewById(R.id.switchAll);
		edSpeed = (EditText)findViewById(R.id.edSpeed);
		// Toggling the master switch sets the selection check of all 16 views, which decides what
		// the open-all and close-all buttons act on.
		switchAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	for (DefinedSwitchView dsw : switchViews)
            	{
            		dsw.setChecked(isChecked);
            	}
            	
            }  
        });  
		// Needs m_tvName, assigned above, and NowDevice.
		updateTitleByState();
		
		DefinedSwitchView dSV1 = (DefinedSwitchView)findViewById(R.id.defined1);
		DefinedSwitchView dSV2 = (DefinedSwitchView)findViewById(R.id.defined2);
		DefinedSwitchView dSV3 = (DefinedSwitchView)findViewById(R.id.defined3);
		DefinedSwitchView dSV4 = (DefinedSwitchView)findViewById(R.id.defined4);
		DefinedSwitchView dSV5 = (DefinedSwitchView)findViewById(R.id.defined5);
		DefinedSwitchView dSV6 = (DefinedSwitchView)findViewById(R.id.defined6);
		DefinedSwitchView dSV7 = (DefinedSwitchView)findViewById(R.id.defined7);
		DefinedSwitchView dSV8 = (DefinedSwitchView)findViewById(R.id.defined8);
		DefinedSwitchView dSV9 = (DefinedSwitchView)findViewById(R.id.defined9);
		DefinedSwitchView dSV10= (DefinedSwitchView)findViewById(R.id.defined10);
		DefinedSwitchView dSV11= (DefinedSwitchView)findViewById(R.id.defined11);
		DefinedSwitchView dSV12= (DefinedSwitchView)findViewById(R.id.defined12);
		DefinedSwitchView dSV13= (DefinedSwitchView)findViewById(R.id.defined13);
		DefinedSwitchView dSV14= (DefinedSwitchView)findViewById(R.id.defined14);
		DefinedSwitchView dSV15= (DefinedSwitchView)findViewById(R.id.defined15);
		DefinedSwitchView dSV16= (DefinedSwitchView)findViewById(R.id.defined16);
		
		// Slot k holds layout view defined(k+1), matching buttonList row k.
		switchViews[0] = dSV1;
		switchViews[1] = dSV2;
		switchViews[2] = dSV3;
		switchViews[3] = dSV4;
		switchViews[4] = dSV5;
		switchViews[5] = dSV6;
		switchViews[6] = dSV7;
		switchViews[7] = dSV8;
		switchViews[8] = dSV9;
		switchViews[9] = dSV10;
		switchViews[10] = dSV11;
		switchViews[11] = dSV12;
		switchViews[12] = dSV13;
		switchViews[13] = dSV14;
		switchViews[14] = dSV15;
		switchViews[15] = dSV16;
		
		for (int j = 0; j < 16; j++) {
			switchViews[j].setID(buttonList.get(j).getId(), this);
			switchViews[j].setName(buttonList.get(j).getName());
			// Every view starts shown as off until a status frame from the device updates it.
			switchViews[j].setSwitch(false);
			switchViews[j].setImgOnClickListener(switchListener);
		}
	}
	
	/**
	 * Sends the opposite of what the view currently shows, without changing the view itself. The
	 * displayed state changes only when the device answers with a status frame.
	 */
	private DefinedSwitchView.SwitchViewListener switchListener = new DefinedSwitchView.SwitchViewListener() {

		@Override
		public void onClickListener(DefinedSwitchView dsw) {
			byte[] temp = new byte[]{(byte) 0xaa,0x0f,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,(byte) 0xbb};
			
			byte state = OPEN;
			temp[2] = (byte) dsw.getID();
			
			if(dsw.isState()){
				//当前为开，发送关
			   state =	CLOSE;
			}else{
				//当前为关，发送开
			   state =	OPEN;
			}
			
			temp[3] = state;
			String data = BaseVolume.bytesToHexString(temp);
			MessageEntity msgEntity  = new MessageEntity(data, "000000",NowDevice.getUid());
			    
			GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msgEntity, null);
		}
		
	};
	
	/** 根据设备状态更新标题 */
    private void updateTitleByState() {
    	String deviceState ;
    	if (NowDevice.getState() == DeviceInfoCache.LAN_ONLINE) {
    	    deviceState = "(LAN)";
    	} else if (NowDevice.getState() == DeviceInfoCache.WAN_ONLINE) {
    	    deviceState = "(WAN)";
    	} else if (NowDevice.getState() == (DeviceInfoCache.LAN_AND_WAN_ONLINE)) {
    	    deviceState = "(LAN & WAN)";
    	} else {
    	    deviceState = "(Offline)";
    	}
    	m_tvName.setText(NowDevice.getUid()+deviceState);
    }
	
	/** 接收广播 */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if (action.equals(UPDATE_BUTTON_STATE)) {
    			byte[] data = intent.getByteArrayExtra("data");
    			// A status frame needs 2 header bytes plus one byte per channel, at least 18;
    			// frames from redData are 20 bytes long.
    			if (data == null || data.length < 2 + switchViews.length) {
    				return;
    			}
    			
    			// Byte 2+i belongs to channel i; values other than OPEN or CLOSE leave that view
    			// unchanged.
    			for (int i = 0; i < 16; i++) {
    				if (data[2 + i] == OPEN) {
    					updateButtonState(i, true);
    				} else if (data[2 + i] == CLOSE) {
    					updateButtonState(i, false);
    				}
    			}
    		} else if(action.equals(UPDATE_BUTTON_NAME)) {
    			ButtonInfoCache bic = (ButtonInfoCache)intent.getSerializableExtra("button");
    			
    			// The id indexes switchViews directly, so out-of-range ids are dropped.
    			if (bic != null && bic.getId() >= 0 && bic.getId() < switchViews.length) {
    				switchViews[bic.getId()].setName(bic.getName());
    			}
    		} else if(action.equals(REQUEST_DATA_BY_TIME_CHECK)) {
    			if(IS_Time_Check){
    				IS_Time_Check=false;
    				Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.shi_jian_jiao_success), Toast.LENGTH_SHORT).show();
    			}
    		} else if(action.equals(REQUEST_DATA_BY_TIME_AUTO)) {
    			String time = intent.getStringExtra("data");
    			m_tvTime.setText(""+time);
    		} else if(action.equals(CONNECTION_SUCCESS)) {
    			Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.lian_jie_success), Toast.LENGTH_SHORT).show();
    			byte[] iDateForBLE = new byte[] {(byte) 0xAA, (byte) 0x0F, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0xBB };
    			iDateForBLE[1] = 0x1E;
    			String data = BaseVolume.bytesToHexString(iDateForBLE);
    			MessageEntity msgEntity  = new MessageEntity(data, "000000",NowDevice.getUid());
    			GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msgEntity, null);
    		}else if(action.equals("BROADCAST_RECVPIPE_STRING_LAN")){
    			String  dataString = intent.getStringExtra("result_data");
    			String  result_macIdString = intent.getStringExtra("result_mac");
    			// Only data tagged with this device's uid is taken. LAN and WAN data go to
    			// separate buffers, so partial frames from the two paths never mix.
    			if(dataString != null && NowDevice.getUid().equalsIgnoreCase(result_macIdString)){
    				checkDataLan(dataString);
    			}
    		}else if(action.equals("BROADCAST_RECVPIPE_STRING_WAN")){
    			String  dataString = intent.getStringExtra("result_data");
    			String  result_macIdString = intent.getStringExtra("result_mac");
    			if(dataString != null && NowDevice.getUid().equalsIgnoreCase(result_macIdString)){
    				checkData(dataString);
    			}
    		}else if(action.equals("DEVICE_STATUS_LAN")){
    			String  deviceMacString = intent.getStringExtra("DEVICE_MAC");
    			// A missing extra reads as −1, which is handled like any value other than 1, that
    			// is, as offline.
    			int state = intent.getIntExtra("DEVICE_STATUS_LAN", -1);
    			if(!NowDevice.getUid().equalsIgnoreCase(deviceMacString)){
    				return;
    			}
    			// Combines the LAN flag with the current state; for example, WAN_ONLINE plus LAN
    			// up becomes LAN_AND_WAN_ONLINE.
    			if(state == 1){
    			    Toast.makeText(ControlDeviceActivity.this, deviceMacString+"，"+mContext.getResources().getString(R.string.juyuwang_zaixian)+"！",Toast.LENGTH_SHORT).show();	
    			       if(NowDevice.getState() == DeviceInfoCache.WAN_ONLINE){
						NowDevice.setState(DeviceInfoCache.LAN_AND_WAN_ONLINE);
					} else if(NowDevice.getState() == DeviceInfoCache.NOT_CONNECTING){
						NowDevice.setState(DeviceInfoCache.LAN_ONLINE);
					}
    			}else{
    		       Toast.makeText(ControlDeviceActivity.this, deviceMacString+"，"+mContext.getResources().getString(R.string.juyuwang_lixian)+"！",Toast.LENGTH_SHORT).show();
				   if(NowDevice.getState() == DeviceInfoCache.LAN_ONLINE){
						NowDevice.setState(DeviceInfoCache.NOT_CONNECTING);
					} else if(NowDevice.getState() == DeviceInfoCache.WAN_ONLINE){
						NowDevice.setState(DeviceInfoCache.WAN_ONLINE);
					} else if(NowDevice.getState() == DeviceInfoCache.LAN_AND_WAN_ONLINE){
						NowDevice.setState(DeviceInfoCache.WAN_ONLINE);
					}
    			}
    			updateTitleByState();
    		}else if(action.equals("DEVICE_STATUS_WAN")){
    			String  deviceMacString = intent.getStringExtra("DEVICE_MAC");
    			int state = intent.getIntExtra("DEVICE_STATUS_WAN", -1);
    			if(!NowDevice.getUid().equalsIgnoreCase(deviceMacString)){
    				return;
    			}
    			// Mirror of the LAN case for the WAN flag; for example, LAN_AND_WAN_ONLINE with
    			// WAN down becomes LAN_ONLINE.
    			if(state == 1){
        		   Toast.makeText(ControlDeviceActivity.this, deviceMacString+"，"+mContext.getResources().getString(R.string.yuancheng_zaixian)+"！",Toast.LENGTH_SHORT).show();
        		   if(NowDevice.getState() == DeviceInfoCache.LAN_ONLINE){
						NowDevice.setState(DeviceInfoCache.LAN_AND_WAN_ONLINE);
					} else if(NowDevice.getState() == DeviceInfoCache.NOT_CONNECTING){
						NowDevice.setState(DeviceInfoCache.WAN_ONLINE);
					}
    			}else{
    		       Toast.makeText(ControlDeviceActivity.this, deviceMacString+"，"+mContext.getResources().getString(R.string.yuancheng_lixian)+"！",Toast.LENGTH_SHORT).show();	
    		       if(NowDevice.getState() == DeviceInfoCache.LAN_ONLINE){
						NowDevice.setState(DeviceInfoCache.LAN_ONLINE);
					} else if(NowDevice.getState() == DeviceInfoCache.WAN_ONLINE){
						NowDevice.setState(DeviceInfoCache.NOT_CONNECTING);
					} else if(NowDevice.getState() == DeviceInfoCache.LAN_AND_WAN_ONLINE){
						NowDevice.setState(DeviceInfoCache.LAN_ONLINE);
					}
    			}
    			updateTitleByState();
    		}
    	}
    };
    
	 /**
	  * buttonId must be 0..15 or the array access throws.
	  */
	 public void updateButtonState(int buttonId, boolean state) {
		 switchViews[buttonId].setSwitch(state);
	 }
	 
	 public void updateDeviceTime(String deviceTime) {
		 m_tvTime.setText(""+deviceTime);
	 }
	 
	 /**
	  * Sends a time request once per run and does not repost itself; the next run is posted by
	  * redData when a time reply arrives.
	  */
	 private  Runnable  runRefreshTime=new Runnable(){

		@Override
		public void run() {
			Log.e("DeviceControlActivity"	, "刷新设备时间！！！！");
	    	
	    	byte[] iDateForBLE = new byte[] {(byte) 0xAA, (byte) 0x12, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xBB };
	    	
	    	String data = BaseVolume.bytesToHexString(iDateForBLE);
			MessageEntity msgEntity  = new MessageEntity(data, "000000",NowDevice.getUid());
	    	
			GlinkAgent.getInstance().sendPipeData(NowDevice.getGDevice(), msgEntity, null);
			
		}
	    	 
	 };
		
	 /**
	  * Hold hex text not yet consumed as a frame, kept across broadcasts so that a frame split
	  * over several broadcasts is still assembled.
	  */
	 private String oldWanData="";
	 private String oldLanData="";
     /**
      * Scans 40-character (20-byte) windows. When a window starts with "cc" and its characters
      * 38..39 are "dd", it is decoded and consumed; otherwise 2 characters are dropped to resync.
      * For example, 42 characters starting "00cc" lose "00", then parse as one frame. Fewer than
      * 40 leftover characters wait for the next call.
      */
     private void  checkDataLan(String data){
    	 oldLanData+=data;  
    	 while(oldLanData.length()>=40)
		 {
			 if(oldLanData.substring(0, 2).equalsIgnoreCase("cc"))
			 {
				 if(oldLanData.substring(38, 40).equalsIgnoreCase("dd"))
				 {
					 redData(BaseVolume.hexStringToBytes(oldLanData.substring(0, 40)));
					 oldLanData = oldLanData.substring(40); 
				 }
				 else
				 {
					 oldLanData = oldLanData.substring(2); 
				 }
			 }
			 else
			 {
				 oldLanData = oldLanData.substring(2); 
			 }
		 }
     }
	 
     /**
      * Same scan as checkDataLan, applied to the WAN buffer.
      */
     private void  checkData(String data){
    	 oldWanData+=data;  
    	 while(oldWanData.length()>=40)
		 {
			 if(oldWanData.substring(0, 2).equalsIgnoreCase("cc"))
			 {
				 if(oldWanData.substring(38, 40).equalsIgnoreCase("dd"))
				 {
					 redData(BaseVolume.hexStringToBytes(oldWanData.substring(0, 40)));
					 oldWanData = oldWanData.substring(40); 
				 }
				 else
				 {
					 oldWanData = oldWanData.substring(2); 
				 }
			 }
			 else
			 {
				 oldWanData = oldWanData.substring(2); 
			 }
		 }
     }
     
	 private void redData(byte[] datas){
		 // Rechecks the frame markers on the decoded bytes before dispatching on byte 1.
		 if ((datas[0] != (byte) 0xcc) ||(datas[19] != (byte) 0xdd)) {
    			return;
		 }
		 
    		if(datas[1] == 0x0c) {
				// Goes out as a broadcast, which this activity's own receiver also handles to
				// update the switches.
				sendBroadcast(new Intent(UPDATE_BUTTON_STATE).putExtra("data",datas));
			}else if(datas[1] == 0x1F){
				// Raw byte values are printed without padding: bytes 2..6 of 5,6,7,8,9 give
				// "205/6/7-8:9".
				String time = "20"+datas[2]+"/"+datas[3]+"/"+datas[4]+"-"+datas[5]+":"+datas[6];
				m_tvTime.setText("" + time);
				handler.removeCallbacks(runRefreshTime);
					// The next refresh is posted 62 − byte 7 seconds later; for example, byte 7 =
					// 30 gives 32 s. removeCallbacks above keeps only one pending run.
					int iSencond = 62-datas[7];
				handler.postDelayed(runRefreshTime, iSencond*1000);
			}else if(datas[1] == 0x0E){
				sendBroadcast(new Intent(REQUEST_DATA_BY_TIME_CHECK).putExtra("data",datas));
				
				// Reads the bytes in the same positions the calibrate frame writes them: year 8,
				// month 6, day 5, hour 4, minute 3. %02d pads single digits, so a byte 5 of 7
				// prints as "07".
				String time = "20" + String.format("%02d", datas[8])+"/"+String.format("%02d", datas[6])+"/"+String.format("%02d", datas[5])+"-"+String.format("%02d", datas[4])+":"+String.format("%02d", datas[3]);
				m_tvTime.setText("" + time);
				//重新启动定时器
				int iSencond = 62-datas[2];
				handler.removeCallbacks(runRefreshTime);
				handler.postDelayed(runRefreshTime, iSencond*1000);
				
			}else if(datas[1] == 0x1B){
				// The remaining codes are rebroadcast with the whole frame under "data" for other
				// screens; unmatched codes are ignored.
				sendBroadcast(new Intent("REQUEST_DATA_BY_MODE").putExtra("data",datas));
			}else if(datas[1] == 0x14){
				//点驱动参数配置
				sendBroadcast(new Intent("REQUEST_DATA_BY_DIAN_VALUE").putExtra("data",datas));
			}else if(datas[1] == 0x27){
				//模式设置成功
				sendBroadcast(new Intent("REQUEST_DATA_BY_SET_MODE").putExtra("data",datas));
			}else if(datas[1] == 0x2c){
				//点模式设置成功
				sendBroadcast(new Intent("REQUEST_DATA_BY_SET_MODE_DIAN").putExtra("data",datas));
			}else if(datas[1] == 0x2E){
				//设置定时成功
				sendBroadcast(new Intent("REQUEST_DATA_BY_TIMER_OPEN").putExtra("data",datas).putExtra("action", true));
			}else if(datas[1] == 0x2F){
				
			    //设置定时成功
				sendBroadcast(new Intent("REQUEST_DATA_BY_TIMER_CLOSE").putExtra("data",datas).putExtra("action", false));
			}else if(datas[1] == 0x29||datas[1] == 0x2b){
				sendBroadcast(new Intent("REQUEST_DATA_BY_TIMER_UPDATE").putExtra("data",datas));
			}else if(datas[1] == 0x22||datas[1] == 0x24){
				sendBroadcast(new Intent("REQUEST_DATA_BY_ADD_TIME_SUCCESS").putExtra("data",datas));
			}else if(datas[1] == 0x25){
				sendBroadcast(new Intent("REQUEST_DATA_BY_ADD_TIME_ERROR").putExtra("data",datas));
			}

	 }
    
    @Override
    protected void onDestroy() {
		super.onDestroy();
		// Unregistering and removing the pending refresh stop any further broadcasts or timed
		// sends from reaching this destroyed screen; the TCP client for this device's uid is then
		// deleted.
		unregisterReceiver(broadcastReceiver);
		handler.removeCallbacks(runRefreshTime);
		
		SocketThreadManager.sharedInstance(this).deleteTCPClient(NowDevice.getUid());
    }
}
