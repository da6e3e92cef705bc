/*
 * Shows one sign-in record for the current user. It keeps the record's status and sign button in
 * step with the clock, and signs in once a Bluetooth LE scan sees a beacon whose identity matches
 * the record's find code. onCreate takes the record as a string list from the intent or fetches it
 * from the server; showsign then copies its fields, fills the views and starts a one-second
 * ticker. Button taps and the ticker do network calls or timing on worker threads that post
 * numbered messages to the handler. The handler runs the matching handler_do method on the UI
 * thread, mostly ending in upstate, and the state and type strings decide which actions are
 * visible.
 */
package com.obnoria.rollcall.todaysign;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obnoria.rollcall.MResource;
import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TosignActivity extends Activity{
	
	/**
	 * Set only in onDestroy. It ends the ticker loop started in showsign and makes the handler
	 * drop every message that arrives later, including replies from worker threads still running.
	 */
	private boolean isexit = false;
	
	private MyApp myapp;
	/**
	 * Record fields by position; showsign reads indexes up to 19, so a list must hold at least 20
	 * entries. Index 0 is the sign id returned to the caller, and index 7 is sent as courseid to
	 * TeacherManageActivity.
	 */
	private ArrayList<String> data = new ArrayList<String>();
	/**
	 * Parses and formats every time used here; record dates and HH:mm times are joined with ":00"
	 * to fit this pattern before parsing.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to entry 0 and Saturday (7) to
     * entry 6.
     */
    private String[] weekDays = {"星期日", "星期一", "星期二","星期三","星期四","星期五","星期六"};
    /**
     * Reused by every clock tick; only touched on the UI thread.
     */
    private  Calendar cal = Calendar.getInstance();
    
    private String signid = "";
    private String type = "";
	private String course = "";
	private String teacher = "";
	/**
	 * Expected beacon identity in the form UUID|major|minor|mac, compared as one whole string with
	 * what the scan callback builds.
	 */
	private String findcode = "";
	private String clazzroom = "";
	private String tosigndate = "";
	private String begintime = "";
	private String endtime = "";
	private String state = "";
	private String notes = "";
	/**
	 * An empty string means the user has not rated this session yet; handler_do_1 offers the
	 * rating button only in that case.
	 */
	private String evaluate = "";
	private String comment = "";

    private TextView tosign_date;
    private TextView tosign_week;
    private TextView tosign_time;
    private TextView tosign_teacher;
	private TextView tosign_clazztime;
    private TextView tosign_clazzroom;
    private TextView tosign_state;
    private TextView tosign_note;
    private TextView tosign_notes;
	private ImageView imageview_radar;

	private TextView tosign_sign;
	private TextView tosign_teachersign;
	private TextView tosign_comment;
	private TextView tosign_agree;
	private TextView tosign_refuse;
	private TextView tosign_cancel;
	
    /**
     * Frame animation on the radar image; its running flag also marks a scan in progress, which
     * hides the sign button for types 0 and 11.
     */
    private AnimationDrawable radar;
    private BluetoothAdapter mBluetoothAdapter;
    
    /**
     * Request parameters shared by the rating and sign-in threads, each of which clears and
     * refills it right before posting.
     */
    private Map map = new HashMap();
    
    /**
     * Bound to the main thread. Message 1 is the clock tick, 2 the sign-in reply, 3 to 5 the
     * accept, refuse and cancel replies, 6 the record fetched by id, 7 the rating reply and 8 a
     * matched beacon. Every obj is a reply string, except for 6, whose whole message is passed on.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// After onDestroy, late replies and ticks are ignored so no view of a finished
			// activity is touched.
			if(!isexit){
				if(msg.what==1){
					handler_do_1();
				}
				else if(msg.what==2){
					handler_do_2((String)msg.obj);
				}
				else if(msg.what==3){
					handler_do_3((String)msg.obj);
				}
				else if(msg.what==4){
					handler_do_4((String)msg.obj);
				}
				else if(msg.what==5){
					handler_do_5((String)msg.obj);
				}
				else if(msg.what==6){
					handler_do_6(msg);
				}
				else if(msg.what==7){
					handler_do_7((String)msg.obj);
				}
				else if(msg.what==8){
					handler_do_8((String)msg.obj);
				}
			}
		}
    };
    
    /**
     * Called for each advertisement seen while scanning, possibly off the UI thread, so a match is
     * handed to the handler instead of acting here.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback(){
    	 
        @Override  
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)  
        {  
            // Bytes up to index 29 are read below, so shorter records are skipped.
            if (scanRecord == null || scanRecord.length < 30) {
                return;
            }
            final String deviceName = device.getName();
            String mac=device.getAddress();
            byte deviceType = scanRecord[29];
            byte[] bytes=new byte[16];  
            // Bytes 9 to 24 form the 16-byte UUID, which bytesToHexString turns into 32 hex
            // digits.
            System.arraycopy(scanRecord, 9, bytes, 0, 16); 
            String deviceUuid = bytesToHexString(bytes);

            //获取major，用4字节来存储，为了整数的存储安全
            byte intBytes[] = new byte[4];
            intBytes[0] = 0x00;
            intBytes[1] = 0x00;
            // Two big-endian bytes padded with leading zeros, so byteArrayToInt1 yields 0 to
            // 65535; for example, 0x01 and 0x02 give 258.
            intBytes[2] = scanRecord[25];
            intBytes[3] = scanRecord[26];

            //获取minor，用4字节来存储，为了整数的存储安全
            byte intBytes_minor[] = new byte[4];
            intBytes_minor[0] = 0x00;
            intBytes_minor[1] = 0x00;
            intBytes_minor[2] = scanRecord[27];
            intBytes_minor[3] = scanRecord[28];

            // 按8-4-4-4-12格式给uuid加上横线
            String uuid_8 = deviceUuid.substring(0, 8);
            String uuid_4 = deviceUuid.substring(8, 12);
            String uuid_44 = deviceUuid.substring(12, 16);
            String uuid_444 = deviceUuid.substring(16, 20);
            String uuid_12 = deviceUuid.substring(20, 32);
            // Example: 0123456789abcdef0123456789abcdef becomes
            // 01234567-89ab-cdef-0123-456789abcdef.
            String Beacon_UUID = uuid_8+"-"+uuid_4+"-"+uuid_44+"-"+uuid_444+"-"+uuid_12;
            String Beacon_Major = String.valueOf(byteArrayToInt1(intBytes));
            String Beacon_Minor = String.valueOf(byteArrayToInt1(intBytes_minor));
            // The MAC loses its colons and is lowercased, so AA:BB:CC:DD:EE:FF becomes
            // aabbccddeeff. The comparison with findcode is case-sensitive, so the stored code
            // must use the same lowercase form.
            String findcode0 = Beacon_UUID+"|"+Beacon_Major+"|"+Beacon_Minor+"|"+mac.replace(":", "").toLowerCase();
            System.out.println(findcode0);
            // Only an exact match posts message 8; anything else is ignored and scanning goes on.
            if(findcode0.equals(findcode)){
            	Message msg = handler.obtainMessage();
            	msg.what = 8;
            	msg.obj = findcode0;
            	handler.sendMessage(msg);
            }
          }  
      };

	/**
	 * Registered in onCreate for device-found and discovery-finished broadcasts; when discovery
	 * finishes, it hides the title-bar progress indicator.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {  
	        	// 发现远程蓝牙设备  
	        	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);  
	        	if (device.getBondState() != BluetoothDevice.BOND_BONDED) {  
	        	}  
	        } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {  
	        	// 蓝牙设备搜索完成  
	        	setProgressBarIndeterminateVisibility(false);  
	        }  
	    }
	};
    

    /**  
     * 字节数组转换成int值 (使用运算<<操作，再相加)  
     * int tmp = b1 << 24 | b2 << 16 | b3 << 8 | b4  
     */
    private int byteArrayToInt1(byte[] bytes) {
        // Each byte is masked with 0xFF before shifting, so a negative byte adds 0 to 255 instead
        // of sign-extending; {0, 0, 0xFF, 0xFF} gives 65535. Exactly four bytes are read.
        int value = 0;
        // 由高位到低位  
        for (int i = 0; i < 4; i++) {
            // Shifts are 24, 16, 8 and 0, so index 0 is the most significant byte.
            int shift = (4 - 1 - i) * 8;
            value += (bytes[i] & 0xFF) << shift;// 往高位游  
        }
        return value;
    }
	
    private String bytesToHexString(byte[] src){   
        StringBuilder stringBuilder = new StringBuilder("");   
        // Returns null for null or empty input; otherwise the result has two lowercase hex digits
        // per byte.
        if (src == null || src.length <= 0) {   
            return null;   
        }   
        for (int i = 0; i < src.length; i++) {   
            int v = src[i] & 0xFF;   
            String hv = Integer.toHexString(v);   
            // Values below 16 get a leading zero, so 0x0A becomes 0a and every byte takes exactly
            // two characters.
            if (hv.length() < 2) {   
                stringBuilder.append(0);   
            }   
            stringBuilder.append(hv);   
        }   
        return stringBuilder.toString();   
    }     
    
	@Override
    public void onCreate(Bundle savedInstanceState){
    	// Must come before setContentView, because Android rejects window features requested after
    	// the content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);

    	setContentView(MResource.getIdByName(getApplication(), "layout", "tosign"));
    	
    	myapp = (MyApp) this.getApplication();

		Bundle b = getIntent().getExtras();
		// Null when the caller passed only a tosignid; the record is then fetched near the end of
		// onCreate.
		data = (ArrayList<String>) b.get("data"); 
		
		// When it equals "1", the success panel replaces the time panel from the start.
		String success = (String)b.get("receive");
		//如果成功，直接跳到成功页面
		if(success!=null&&success.equals("1")){
			((LinearLayout)findViewById(R.id.linearlayout_time)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.linearlayout_success)).setVisibility(View.VISIBLE);
		}
		
    	tosign_date = (TextView) this.findViewById(R.id.tosign_date); 
    	tosign_week = (TextView) this.findViewById(R.id.tosign_week);
    	tosign_time = (TextView) this.findViewById(R.id.tosign_time);
    	tosign_teacher = (TextView) this.findViewById(R.id.tosign_teacher);
		tosign_clazztime = (TextView) this.findViewById(R.id.tosign_clazztime);
		tosign_clazzroom = (TextView) this.findViewById(R.id.tosign_clazzroom);
		tosign_state = (TextView) this.findViewById(R.id.tosign_state);
		tosign_note = (TextView) this.findViewById(R.id.tosign_note);
		tosign_notes = (TextView) this.findViewById(R.id.tosign_notes);
		imageview_radar = (ImageView) this.findViewById(R.id.imageView_radar);
		tosign_sign = (TextView) this.findViewById(R.id.tosign_sigin);
		tosign_teachersign = (TextView) this.findViewById(R.id.tosign_teachersigin);
		tosign_comment = (TextView) this.findViewById(R.id.tosign_comment);
		tosign_agree = (TextView) this.findViewById(R.id.tosign_agree);
		tosign_refuse = (TextView) this.findViewById(R.id.tosign_refuse);
		tosign_cancel = (TextView) this.findViewById(R.id.tosign_cancel);
		
		// Action buttons start hidden; upstate and the per-second tick decide which ones to show.
		tosign_sign.setVisibility(View.GONE);
		tosign_comment.setVisibility(View.GONE);
		tosign_agree.setVisibility(View.GONE);
		tosign_refuse.setVisibility(View.GONE);
		tosign_cancel.setVisibility(View.GONE);
		
		ImageView returnbtn = (ImageView) this.findViewById(R.id.tosign_return);
    	// Returning hands back the sign id with reload "1" and RESULT_OK, the same result upstate
    	// sends when a record reaches state -1.
    	returnbtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
		    	Intent intent = new Intent();
		    	intent.putExtra("tosignid", data.get(0));
		    	intent.putExtra("reload", "1");
		    	setResult(Activity.RESULT_OK,intent);
				finish();
			}
    	});
    	
    	//初始化蓝牙功能
		radar = (AnimationDrawable) imageview_radar.getDrawable();
		// Stopped at the start so radar.isRunning() reads false until a scan begins.
		radar.stop();
		tosign_sign.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				((LinearLayout)findViewById(R.id.linearlayout_time)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.linearlayout_success)).setVisibility(View.GONE);
				// Scanning runs until handler_do_8 stops it on a matching beacon or onDestroy
				// stops it. The running animation hides this button on the next tick for types 0
				// and 11.
				mBluetoothAdapter.startLeScan(mLeScanCallback);
				radar.start();
			}
		});
		tosign_teachersign.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
		    	Intent intent = new Intent();
		    	intent.setClass(TosignActivity.this, TeacherManageActivity.class);
		    	// Index 7 of the record is passed on as the course id; request code 2 is also used
		    	// after a successful type 1 sign-in.
		    	intent.putExtra("courseid", data.get(7));
		    	startActivityForResult(intent,2);
			}
		});
		tosign_agree.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Hidden before the request so this button cannot send it twice while the reply is
				// pending; handler_do_3 then runs upstate.
				tosign_agree.setVisibility(View.GONE);
				
				new Thread(){
				    public void run() {
					// each request has its own map, so a second tap's thread cannot change it
					Map map = new HashMap();
					map.put("id", signid);
					// A blocking network call, so it runs on a worker thread; the reply reaches
					// handler_do_3 as message 3.
					final String xml = myapp.posturlstr(myapp.getServerhost()+"sign/agreereserve.action", "JSESSIONID="+myapp.getSessionid(), map);
					
					Message msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = xml;
					handler.sendMessage(msg);
				    }
				}.start(); 
			}
		});
		tosign_refuse.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Same flow as accepting, with the reply handled as message 4 by handler_do_4.
				tosign_refuse.setVisibility(View.GONE);
				
				new Thread(){
				    public void run() {
					Map map = new HashMap();
					map.put("id", signid);
					final String xml = myapp.posturlstr(myapp.getServerhost()+"sign/refusereserve.action", "JSESSIONID="+myapp.getSessionid(), map);
					
					Message msg = handler.obtainMessage();
					msg.what = 4;
					msg.obj = xml;
					handler.sendMessage(msg);
				    }
				}.start(); 
			}
		});
		tosign_cancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The tick offers cancel only for type 2 before its start time; the reply goes to
				// handler_do_5, which ends the screen on success.
				tosign_cancel.setVisibility(View.GONE);
				
				new Thread(){
				    public void run() {
					Map map = new HashMap();
					map.put("id", signid);
					final String xml = myapp.posturlstr(myapp.getServerhost()+"sign/cancelreserver.action", "JSESSIONID="+myapp.getSessionid(), map);
					
					Message msg = handler.obtainMessage();
					msg.what = 5;
					msg.obj = xml;
					handler.sendMessage(msg);
				    }
				}.start(); 
			}
		});
		tosign_comment.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				System.out.println("评价");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(TosignActivity.this);
				builder.setTitle("请对授课教师做出评价");
				builder.setIcon(R.drawable.ic_launcher);
				
				// Dialog body: a vertical radio group with three grades and a free-text field
				// below it.
				LinearLayout views = new LinearLayout(TosignActivity.this);
				LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				views.setLayoutParams(lp0);
				views.setOrientation(LinearLayout.VERTICAL);
				
				final RadioGroup group = new RadioGroup(TosignActivity.this);
				group.setLayoutParams(lp0);
				final RadioButton evaluate0 = new RadioButton(TosignActivity.this);
				evaluate0.setLayoutParams(lp0);
				evaluate0.setText("好");
				group.addView(evaluate0);
				// The first grade is preselected, so some grade is chosen even if the user touches
				// nothing.
				evaluate0.setChecked(true);
				final RadioButton evaluate1 = new RadioButton(TosignActivity.this);
				evaluate1.setLayoutParams(lp0);
				evaluate1.setText("中");
				group.addView(evaluate1);
				final RadioButton evaluate2 = new RadioButton(TosignActivity.this);
				evaluate2.setLayoutParams(lp0);
				evaluate2.setText("差");
				group.addView(evaluate2);
				views.addView(group);
				
				final EditText edit = new EditText(TosignActivity.this);
				edit.setLayoutParams(lp0);
				views.addView(edit);
				
				builder.setView(views);
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						comment = edit.getText().toString();
						// Grades map to "0", "1" and "2" in button order; "0" stays as the
						// fallback if no button reports checked.
						evaluate = "0";
						if(evaluate0.isChecked()){
							evaluate = "0";
						}
						else if(evaluate1.isChecked()){
							evaluate = "1";
						}
						else if(evaluate2.isChecked()){
							evaluate = "2";
						}
						// Hiding the button now, with evaluate set to a non-empty grade, keeps the
						// tick from showing it again; handler_do_7 clears evaluate on failure so
						// it reappears.
						tosign_comment.setVisibility(View.GONE);
						new Thread() {
							public void run() {
								// The shared map is cleared first so no sign-in parameters are
								// carried into this request.
								map.clear();
								map.put("signid", signid);
								map.put("evaluate", evaluate);
								map.put("comment", comment);
								final String xml = myapp.posturlstr(myapp.getServerhost() + "sign/evaluate.action",
										"JSESSIONID=" + myapp.getSessionid(), map);
								Message msg = handler.obtainMessage();
								msg.what = 7;
								msg.obj = xml;
								handler.sendMessage(msg);
							}
						}.start();
					}
				});
				builder.show();
			}
		});
		
		//判断是不是手机具有BLE
	    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	        // Without BLE there is nothing to scan for, so the screen is closed.
	        Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
	        finish();
	    }
        // 初始化使用蓝牙设备需要的BluetoothAdapter
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        
        // 判断是否支持蓝牙
        if (mBluetoothAdapter == null) {
            // Returning here skips the receiver registration and the record load below.
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {  
        	  
        	// 得到本地蓝牙设备实例,使用android.bluetooth.BluetoothAdapter获得本地蓝牙设备的基本硬件信息  
        	BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();  
        	// 判断设备是否开启    
        	if (!ba.isEnabled()) {
        		// 使用android.provider.Settings来开启系统设置的 Activity  
        		startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));  
        		// The settings screen is opened for the user to switch Bluetooth on; loading
        		// continues without waiting for that.
        		Toast.makeText(this, "请打开手机上的蓝牙！", Toast.LENGTH_SHORT).show();  
        	}  
        	
        	// 注册发现设备时需要的广播接收器  
        	IntentFilter filter0 = new IntentFilter(BluetoothDevice.ACTION_FOUND);  
        	registerReceiver(mReceiver, filter0);  
        	  
        	// 注册搜索设备完成时需要的广播接收器  
        	IntentFilter filter01 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);  
        	registerReceiver(mReceiver, filter01);  
       }
        
	    // With no list in the intent, the record is fetched by its id in the background.
	    // handler_do_6 then builds data and calls showsign, or closes the screen if the reply
	    // holds no record.
	    if(data == null){
	    	final String tosignid = (String) b.get("tosignid");
	    	System.out.println(tosignid);
	    	
			new Thread() {
				public void run() {
					final String xml = myapp.geturlstring(myapp.getServerhost() + "sign/gettosign.action?id="+tosignid,
							"JSESSIONID=" + myapp.getSessionid());
					
					Message msg = handler.obtainMessage();
					msg.what = 6;
					msg.obj = xml;
					handler.sendMessage(msg);
				}
			}.start();
	    }
	    else{
	    	showsign();
	    }
    }
    
    private void showsign(){
		// Positions used: 0 id, 1 type, 2 date, 3 and 4 begin and end times as HH:mm, 9 room, 10
		// find code, 12 course, 14 teacher, 15 state, 17 notes, 18 rating, 19 comment.
		signid = data.get(0);
		type = data.get(1);
		course = data.get(12);
    	teacher = data.get(14);
    	clazzroom = data.get(9);
    	findcode = data.get(10);
    	tosigndate = data.get(2);
    	begintime = data.get(3);
    	endtime = data.get(4);
    	state = data.get(15); //签到状态：0待签；1已签；2补签；-1删除；9待确认
    	notes = data.get(17);
    	evaluate = data.get(18);
    	comment = data.get(19);
		
		((TextView) this.findViewById(R.id.activity_title)).setText(course);
		tosign_teacher.setText(teacher);
		tosign_clazztime.setText(tosigndate+" "+begintime+" 至 "+endtime);
		tosign_clazzroom.setText(clazzroom);
		tosign_note.setText("");
		tosign_notes.setText(notes);
		
		// Types change only the field labels and whether the teacher row is shown; types 0 and 1
		// keep the layout defaults.
		if(type.equals("2")){ ///自习
			((LinearLayout)this.findViewById(R.id.tosign_teacher_layout)).setVisibility(View.GONE);
			((TextView) this.findViewById(R.id.tosign_clazztime_title)).setText("签到时间");
			((TextView) this.findViewById(R.id.tosign_clazzroom_title)).setText("自习教室");	
		}
		else if(type.equals("3")){ //晚寝
			((TextView) this.findViewById(R.id.tosign_teacher_title)).setText("主管教师");
			((TextView) this.findViewById(R.id.tosign_clazztime_title)).setText("签到时间");
			((TextView) this.findViewById(R.id.tosign_clazzroom_title)).setText("签到宿舍");	
		}
		// Type 10 hides the teacher row like type 2 but uses exam labels; type 11 keeps the row
		// and relabels it for the invigilating teacher.
		if(type.equals("10")){
			((LinearLayout)this.findViewById(R.id.tosign_teacher_layout)).setVisibility(View.GONE);
			((TextView) this.findViewById(R.id.tosign_clazztime_title)).setText("考试时间");
			((TextView) this.findViewById(R.id.tosign_clazzroom_title)).setText("考试教室");	
		}
		if(type.equals("11")){ //考试
			((TextView) this.findViewById(R.id.tosign_teacher_title)).setText("监考教师");
			((TextView) this.findViewById(R.id.tosign_clazztime_title)).setText("考试时间");
			((TextView) this.findViewById(R.id.tosign_clazzroom_title)).setText("考试教室");	
		}
		// upstate sets the status text and the accept and refuse buttons from state; upnotes
		// renders the notes log.
		upstate();
		upnotes();
		
    	
    	//每秒刷新一次时间和签到按钮
		new Thread(){
		    public void run() {
		    	while(!isexit){
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.obj = "";
					handler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    	}
		    }
		}.start();     
    }
    
    private void upstate(){
    	// Accept and refuse are reset first and shown again only for state 9.
    	tosign_agree.setVisibility(View.GONE);
    	tosign_refuse.setVisibility(View.GONE);
    	
    	tosign_note.setText("");
    	// For state 0 the hint text is chosen by type; an unlisted type leaves the status label
    	// unchanged.
    	if(state.equals("0")){
    		if(type.equals("0")){
    			tosign_state.setText("待签");
    			tosign_note.setText("注：上课前20分钟至上课后10分钟可以签到。");
    		}
    		else if(type.equals("1")){
    			tosign_state.setText("待补签");
    			tosign_note.setText("注：下课后30分钟内可以开始补签，开始补签后当天内都可以继续给学生补签。");
    		}
    		else if(type.equals("2")){
    			tosign_state.setText("待签");
    			tosign_note.setText("注：自习期间内都可以签到。");
    		}
    		else if(type.equals("3")){
    			tosign_state.setText("待签");
    			tosign_note.setText("注：在熄灯前15分钟和熄灯15分钟内可以签到。");
    		}
    		else if(type.equals("10")){
    			tosign_state.setText("待签");
    			tosign_note.setText("注：在考试前20分钟可以签到。");
    		}
    		else if(type.equals("11")){
    			tosign_state.setText("待签");
    			tosign_note.setText("注：在考试开始前20分钟至开始后10分钟内可以签到。");
    		}
    	}
    	else if(state.equals("1")){
    		tosign_state.setText("已签");
    	}
    	else if(state.equals("2")){
    		tosign_state.setText("补签");
    	}
    	else if(state.equals("9")){
    		tosign_agree.setVisibility(View.VISIBLE);
    		tosign_refuse.setVisibility(View.VISIBLE);
    		// The status text takes the notes from character 33 onward, so in this state the notes
    		// must be at least 33 characters long.
    		tosign_state.setText("待接受，"+notes.substring(33, notes.length()));
    	}
    	else if(state.equals("-1")){
	    	// State -1 sends back the same result as the return button and closes the screen; a
	    	// successful refuse or cancel reply leads here as well.
	    	Intent intent = new Intent();
	    	intent.putExtra("tosignid", data.get(0));
	    	intent.putExtra("reload", "1");
	    	setResult(Activity.RESULT_OK,intent);
			finish();
    	}
    }
    
    private void upnotes(){
    	String notes_show = "";
    	
    	// Entries are separated by ";" and fields within one entry by ","; entries with other
    	// field counts are dropped. Example: "x,Hello;y,Room A,2" gives a line break and Hello,
    	// then a line break and Room A followed by the room-full text.
    	String[] notes0 = notes.split(";");
    	for(int i=0;i<notes0.length;i++){
    		String[] notes1 = notes0[i].split(",");
    		if(notes1.length==2){
    			notes_show = notes_show+"\r\n"+notes1[1];
    		}
    		else if(notes1.length==3){
    			String notes3 = "";
    			// The third field picks a suffix: 1 accepted and booked, 2 room full, 3 already
    			// booked, 8 declined, 9 awaiting confirmation; any other code adds nothing.
    			if(notes1[2].equals("1")){
        			notes3 = "接受邀请，预订成功。";
    			}
    			else if(notes1[2].equals("2")){
    				notes3 = "教室已满，无法接受邀请。";
    			}
    			else if(notes1[2].equals("3")){
    				notes3 = "自己经预定过了。"; 
    			}
    			else if(notes1[2].equals("8")){
    				notes3 = "拒绝邀请。";
    			}
    			else if(notes1[2].equals("9")){
    				notes3 = "待确定。";
    			}   			
    			notes_show = notes_show+"\r\n"+notes1[1]+notes3;
    		}
    	}
    	
		tosign_notes.setText(notes_show);
    }
    
    private void handler_do_1(){
    	Date date = new Date();
    	// Device time shifted by the app's stored offset in milliseconds, so the clock and the
    	// sign windows follow the adjusted time rather than the raw device clock.
    	Date date1 = new Date(date.getTime()+myapp.getTime_delayed());
    	String cur_time = df.format(date1);
    	
		// Formatted as yyyy-MM-dd HH:mm:ss, so characters 0 to 9 are the date and 11 to 18 the
		// time.
		tosign_date.setText(cur_time.substring(0, 10));
		tosign_time.setText(cur_time.substring(11, 19));
        
		cal.setTime(date1);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, giving indexes 0 to 6.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0){
		    w = 0;
		}
		tosign_week.setText(weekDays[w]); 
		
		if(state.equals("0")){
			// Windows are checked only on the record's own date; on other days the sign button
			// keeps its current visibility.
			if(tosigndate.equals(cur_time.substring(0, 10))){
			   	try {
					// begintime and endtime are HH:mm, so ":00" completes the pattern; a parse
					// failure leaves every button as it was for this tick.
					Date date_0 = df.parse(tosigndate+" "+begintime+":00");	
					Date date_1 = df.parse(tosigndate+" "+endtime+":00");	
					if(type.equals("0")){
						// The type 0 window runs from 20 minutes before the start to 10 minutes
						// after, both ends excluded. For a start of 08:00, the button shows from
						// just after 07:40 to just before 08:10, and not while a scan runs.
						if(date1.getTime()>(date_0.getTime()-20*60*1000)&&date1.getTime()<(date_0.getTime()+10*60*1000)&&!radar.isRunning()){
							tosign_sign.setVisibility(View.VISIBLE);
						}
						else{
							tosign_sign.setVisibility(View.GONE);
						}
					}
					else if(type.equals("1")){
						// Make-up sign-in opens only in the 30 minutes after the end time, for
						// example from 10:00 to 10:30 for an end time of 10:00.
						if(date1.getTime()>date_1.getTime()&&date1.getTime()<(date_1.getTime()+30*60*1000)){
							tosign_sign.setVisibility(View.VISIBLE);
						}
						else{
							tosign_sign.setVisibility(View.GONE);
						}
					}
					else if(type.equals("2")){
						if(date1.getTime()>date_0.getTime()&&date1.getTime()<date_1.getTime()){
							tosign_sign.setVisibility(View.VISIBLE);
						}
						else{
							tosign_sign.setVisibility(View.GONE);
						}
						
						// Before a pending type 2 session starts, the booking can still be
						// cancelled.
						if(date1.getTime()<date_0.getTime()&&state.equals("0")){
							tosign_cancel.setVisibility(View.VISIBLE);
						}
						else{
							tosign_cancel.setVisibility(View.GONE);
						}
					}
					else if(type.equals("3")){
						if(date1.getTime()>date_0.getTime()&&date1.getTime()<date_1.getTime()){
							tosign_sign.setVisibility(View.VISIBLE);
						}
						else{
							tosign_sign.setVisibility(View.GONE);
						}
					}
					else if(type.equals("10")){
						// Type 10 allows only the 20 minutes before the start; type 11 below uses
						// the same window as type 0.
						if(date1.getTime()>(date_0.getTime()-20*60*1000)&&date1.getTime()<date_0.getTime()){
							tosign_sign.setVisibility(View.VISIBLE);
						}
						else{
							tosign_sign.setVisibility(View.GONE);
						}
					}
					else if(type.equals("11")){
						if(date1.getTime()>(date_0.getTime()-20*60*1000)&&date1.getTime()<(date_0.getTime()+10*60*1000)&&!radar.isRunning()){
							tosign_sign.setVisibility(View.VISIBLE);
						}
						else{
							tosign_sign.setVisibility(View.GONE);
						}
					}
					
				} 
			   	catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
		}
		else{
			// In any non-pending state, sign and rating are hidden on every tick, and rating may
			// be shown again just below.
			tosign_sign.setVisibility(View.GONE);

			tosign_comment.setVisibility(View.GONE);

			if(state.equals("1")){
				if(type.equals("0")){
					//判断时间是否符合
					try {
						Date date_1 = df.parse(tosigndate+" "+endtime+":00");	
						// Rating is offered only after the class has ended and only while evaluate
						// is still empty.
						if(date1.getTime()>date_1.getTime()){
							if(evaluate.equals("")){
								tosign_comment.setVisibility(View.VISIBLE);
							}
							else{
								tosign_comment.setVisibility(View.GONE);
							}
						}
						else{
							tosign_comment.setVisibility(View.GONE);
						}
					} catch (ParseException e1) {
						e1.printStackTrace();
					}

				}
				else if(type.equals("1")){
					// A signed make-up record offers the teacher management screen instead.
					tosign_teachersign.setVisibility(View.VISIBLE);
				}
			}
			else{
				tosign_comment.setVisibility(View.GONE);
				tosign_teachersign.setVisibility(View.GONE);
			}
			
		}
    }
    private void handler_do_2(String xml) {
    	System.out.println(xml);
    	System.out.println("----------------------");
		Element root = myapp.getdomroot(xml);
		// Only the first child of the root is searched. If several status elements exist, the last
		// one wins. A reply that does not parse is a failure.
		Node doc = root == null ? null : root.getChildNodes().item(0);

		String status = "";
		for (int i = 0; doc != null && i < doc.getChildNodes().getLength(); i++) {
			Node n0 = doc.getChildNodes().item(i);
			if (n0.getNodeName().equals("status")) {
				status = n0.getTextContent();
			}
		}
		// Status "1" is success. The local state becomes signed, so the next tick hides the sign
		// button. For make-up sign-in (type 1), the teacher management screen opens instead of a
		// toast.
		if (status.equals("1")) {
			state = "1";
			if(type.equals("1")){
		    	Intent intent = new Intent();
		    	intent.setClass(TosignActivity.this, TeacherManageActivity.class);
		    	intent.putExtra("courseid", data.get(7));
		    	startActivityForResult(intent,2);
			}
			else{
				Toast toast = Toast.makeText(TosignActivity.this, "签到成功!",Toast.LENGTH_SHORT);
				toast.show();
			}
		} 
		else {
			Toast toast = Toast.makeText(TosignActivity.this, "签到失败！",Toast.LENGTH_SHORT);
			toast.show();
		}
		upstate();
    }
    private void handler_do_3(String xml) {
		Element root = myapp.getdomroot(xml);
		Node doc = root == null ? null : root.getChildNodes().item(0);

		String status = "";
		for (int i = 0; doc != null && i < doc.getChildNodes().getLength(); i++) {
			Node n0 = doc.getChildNodes().item(i);
			if (n0.getNodeName().equals("status")) {
				status = n0.getTextContent();
			}
		}
		if (status.equals("1")) {
			// Accepting turns the invitation into a pending record, so upstate now shows the state
			// 0 hint and the tick may offer the sign button.
			state = "0";
			Toast toast = Toast.makeText(TosignActivity.this, "接受邀请成功!",Toast.LENGTH_SHORT);
			toast.show();
		} 
		else {
			Toast toast = Toast.makeText(TosignActivity.this, "接受邀请失败！",Toast.LENGTH_SHORT);
			toast.show();
		}
		upstate();
    }
    private void handler_do_4(String xml) {
		Element root = myapp.getdomroot(xml);
		Node doc = root == null ? null : root.getChildNodes().item(0);

		String status = "";
		for (int i = 0; doc != null && i < doc.getChildNodes().getLength(); i++) {
			Node n0 = doc.getChildNodes().item(i);
			if (n0.getNodeName().equals("status")) {
				status = n0.getTextContent();
			}
		}
		if (status.equals("1")) {
			// On success, upstate sees -1 and closes the screen with the reload result.
			state = "-1";
			Toast toast = Toast.makeText(TosignActivity.this, "拒绝邀请成功!",Toast.LENGTH_SHORT);
			toast.show();
		} 
		else {
			Toast toast = Toast.makeText(TosignActivity.this, "拒绝邀请失败！",Toast.LENGTH_SHORT);
			toast.show();
		}
		upstate();
    }
    private void handler_do_5(String xml) {
		Element root = myapp.getdomroot(xml);
		Node doc = root == null ? null : root.getChildNodes().item(0);

		String status = "";
		for (int i = 0; doc != null && i < doc.getChildNodes().getLength(); i++) {
			Node n0 = doc.getChildNodes().item(i);
			if (n0.getNodeName().equals("status")) {
				status = n0.getTextContent();
			}
		}
		if (status.equals("1")) {
			// As with refusing, success leads upstate to return the reload result and close.
			state = "-1";
			Toast toast = Toast.makeText(TosignActivity.this, "取消预定成功!",Toast.LENGTH_SHORT);
			toast.show();
		} 
		else {
			Toast toast = Toast.makeText(TosignActivity.this, "取消预定失败！",Toast.LENGTH_SHORT);
			toast.show();
		}
		upstate();
    }
    private void handler_do_6(Message msg) {
    	// Starts empty, so a reply with no child elements, or one that does not parse, ends in the
    	// error toast and finish.
    	data = new ArrayList<String>();
		String xmlStr = (String) msg.obj;
		System.out.println(xmlStr);
		Element root = myapp.getdomroot(xmlStr);
		// Each root child becomes a list: its unid attribute first, then the text of the first
		// node inside each of its children. data is replaced on every pass, so with several
		// children the last one is used.
		for (int i = 0; root != null && i < root.getChildNodes().getLength(); i++) {
			Node child = root.getChildNodes().item(i);
			ArrayList<String> list = new ArrayList<String>();
			list.add(((Element) child).getAttribute("unid"));
			for (int j = 0; j < child.getChildNodes().getLength(); j++) {
				Node ch = child.getChildNodes().item(j);
				list.add(ch.getChildNodes().item(0).getTextContent());
			}
			data = list;
		}
		
		// A filled list goes through showsign, which starts the ticker just as the intent-based
		// path does.
		if(data.size()>0){
			showsign();
		}
		else{
			Toast toast = Toast.makeText(TosignActivity.this, "无法获取数据，可能已经删除!",Toast.LENGTH_SHORT);
			toast.show();
			finish();
		}
    }
    private void handler_do_7(String xml) {
		System.out.println(xml);
		
		Element root = myapp.getdomroot(xml);
		Node doc = root == null ? null : root.getChildNodes().item(0);

		String status = "";
		for (int i = 0; doc != null && i < doc.getChildNodes().getLength(); i++) {
			Node n0 = doc.getChildNodes().item(i);
			if (n0.getNodeName().equals("status")) {
				status = n0.getTextContent();
			}
		}
		if (status.equals("1")) {
			Toast toast = Toast.makeText(TosignActivity.this, "评价成功!",Toast.LENGTH_SHORT);
			toast.show();
		} 
		else {
			Toast toast = Toast.makeText(TosignActivity.this, "评价失败！",Toast.LENGTH_SHORT);
			toast.show();
			// Clearing the rating lets the tick show the rating button again for a retry; on
			// success the chosen grade is kept and the button stays hidden.
			evaluate = "";
		}
		upstate();
    }
    private void handler_do_8(String findcode0) {
    	System.out.println(findcode0);
		// selectDrawable(0) resets the radar to its first frame, so the stopped scan shows the
		// idle image.
		radar.stop();
		radar.selectDrawable(0);
        // Scanning is stopped before the sign-in request starts.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
		tosign();
    }
	
    private void tosign(){
    	// Hidden at once; after success it stays hidden because state becomes "1", and after a
    	// failed reply the tick shows it again while the window is open, since the radar is
    	// stopped.
    	tosign_sign.setVisibility(View.GONE);
		//签到
		new Thread(){
		    public void run() {
		    	//解密
		    	Encrypt809 encrypt = new Encrypt809(10000000L,20000000L,30000000L);	
		    	String findcode0 = "";
				try {
					// The find code's UTF-8 bytes and the app's pass key go to
					// Encrypt809.decryption, and the result is sent as hex; if the exception is
					// caught, findcode0 stays empty.
					byte[] pstr = encrypt.decryption(myapp.getPasskey(),findcode.getBytes("UTF-8"));
					findcode0 = myapp.bytesToHexString(pstr);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

		    	// Clears the shared parameter map before filling it, as the rating request does.
		    	map.clear();
		    	map.put("signid", signid);
		    	map.put("findcode", findcode0);
		    	final String xml = myapp.posturlstr(myapp.getServerhost()+"sign/tosign.action", "JSESSIONID="+myapp.getSessionid(), map);
		    	
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = xml;
				handler.sendMessage(msg);
		    }
		}.start();
    }
    
    @Override
    protected void onDestroy() {
    	// Set first so the ticker leaves its loop and any queued messages are ignored.
    	isexit = true;
    	// 没有蓝牙时既未扫描也未注册接收器
    	if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            this.unregisterReceiver(mReceiver);
    	}
        super.onDestroy();	
    }
}
