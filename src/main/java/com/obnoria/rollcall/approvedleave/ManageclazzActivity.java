/*
 * Lets a user pick one of the classes they manage, see its students, tick some of them and send a
 * leave record for a date range to the server. Each network call runs on its own thread and posts
 * its XML reply to one Handler, which routes codes 0, 1 and 2 to handler_0, handler_1 and
 * handler_2 on the UI thread. The calls run in order: the class list loads first, and handler_0
 * installs the spinner listener whose selection triggers loadstudent, whose reply refills
 * StudentData and resets the ticks. The inner adapter draws StudentData and keeps the ticks, and
 * its getSelectid string is sent with the two date fields.
 */
package com.obnoria.rollcall.approvedleave;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ManageclazzActivity extends Activity {
	
	private MyApp myapp;
	private boolean isexit=false;
	private EditText input_begindate;
	private EditText input_enddate;

	private Spinner spinner_clazzs;
	private ListView student_list;
	
	private StudentListAdapter studentAdapter=null;
	/**
	 * Each row holds the student element's unid attribute at index 0, then the text of each child
	 * element in document order; getView shows indices 1, 2 and 3.
	 */
	private ArrayList<ArrayList<String>> StudentData=new ArrayList<ArrayList<String>>();
	/**
	 * Index 0 is the class unid and index 1 the spinner label; a spinner position equals the row
	 * index here because handler_0 fills both in the same loop.
	 */
	private ArrayList<ArrayList<String>> ClazzsData=new ArrayList<ArrayList<String>>();
	
	/**
	 * Only the first ten characters (yyyy-MM-dd) of a formatted value are used.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		super.onCreate(savedInstanceState);

		myapp=(MyApp)getApplication();
		setContentView(R.layout.t_manageclazz);
		
		Date date=new Date();
		// Now plus the app's millisecond offset, minus one day: with an offset of 0 both fields
		// start at yesterday's date.
		Date date2=new Date(date.getTime() + myapp.getTime_delayed()-(long)24*60*60*1000);
		
		String s=df.format(date2).substring(0, 10);		
		
		this.input_begindate=(EditText)findViewById(R.id.input_begindate);
		this.input_begindate.setText(s);
		this.input_begindate.setOnClickListener(new EditText.OnClickListener(){
			public void onClick(View v) {
				// The tapped field and its text are remembered so the date dialog starts at that
				// value and its callback writes back into the same field.
				cur_editText=(EditText)v;
				date_str=cur_editText.getText().toString();
				myshowDialog(DATE_DIALOG);
			}			
		});
		
		this.input_enddate=(EditText)findViewById(R.id.input_enddate);
		this.input_enddate.setText(s);
		this.input_enddate.setOnClickListener(new EditText.OnClickListener(){
			public void onClick(View v) {
				cur_editText=(EditText)v;
				date_str=cur_editText.getText().toString();
				myshowDialog(DATE_DIALOG);
			}			
		});	
		
		spinner_clazzs=(Spinner)findViewById(R.id.spinner_clazz);	
		TextView btn_reserver=(TextView)findViewById(R.id.manageclazz_signleave);
		btn_reserver.setOnClickListener(new TextView.OnClickListener(){
			public void onClick(View v) {
				// studentAdapter is assigned further down in onCreate, before any tap can reach
				// this listener; an empty id string means no student is ticked.
				if(ManageclazzActivity.this.studentAdapter.getSelectid().equals("")){
					Toast.makeText(ManageclazzActivity.this, "请选择学生", Toast.LENGTH_SHORT).show();
				}else{
					tosignleave();
				}	
			}			
		});	
		
		// The reply is handled on the UI thread's queue, so it cannot run before onCreate returns
		// and studentAdapter exists.
		loadclazzs();
		
		student_list=(ListView)findViewById(R.id.student_list);
		studentAdapter=new StudentListAdapter(this,R.layout.reserve_friendlist);
		student_list.setAdapter(studentAdapter);		
		student_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}		
		});	
		student_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	@Override
	protected void onResume() {
		super.onResume();
		myapp.setMainbottomShow(true);
	}
	
	private void loadclazzs(){
		new Thread(){public void run(){								
			// Runs off the UI thread; the raw reply, unparsed, is posted with code 0.
			String xml=myapp.geturlstring(myapp.getServerhost()+"sign/getmanageclazzlist.action", "JSESSIONID="+myapp.getSessionid());
			  
			Message message=handler.obtainMessage();
			message.what=0;	
			message.obj=xml;
			handler.sendMessage(message);
		}}.start();
	}

	private void loadstudent(final String clazzid){
		new Thread(){public void run(){								
			// The class unid is appended to the query string as it is.
			String xml=myapp.geturlstring(myapp.getServerhost()+"sign/clazzstudentlist.action?id="+clazzid, "JSESSIONID="+myapp.getSessionid());
			  
			Message message=handler.obtainMessage();
			message.what=1;	
			message.obj=xml;
			handler.sendMessage(message);
		}}.start();
	}
	
	private void tosignleave(){
		// Each request has its own map, filled on the main thread, so neither a second tap nor a
		// tick can change it while it is sent.
		final Map map=new HashMap();
		map.put("bdate", input_begindate.getText().toString());
		map.put("edate", input_enddate.getText().toString());
		map.put("studentid", studentAdapter.getSelectid());
		new Thread(){public void run(){
			String xml=myapp.posturlstr(myapp.getServerhost()+"sign/signleave.action", "JSESSIONID="+myapp.getSessionid(),map);
			Message message=handler.obtainMessage();
			
			message.what=2;	
			message.obj=xml;
			handler.sendMessage(message);
		}}.start();
	}
	/**
	 * Created during construction, so it handles messages on the UI thread; once isexit is true
	 * every reply is dropped.
	 */
	private Handler handler=new Handler(){public void handleMessage(Message msg){
		super.handleMessage(msg);	
		if(isexit)return;		
		if(msg.what==0){
			handler_0((String)msg.obj);
		}else if(msg.what==1){	
			handler_1((String)msg.obj);
		}else if(msg.what==2){
			handler_2((String)msg.obj);
		}
	}};
	
	private void handler_0(String xml){
		System.out.println(xml);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item  );  
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);                   
        ClazzsData=new ArrayList<ArrayList<String>>();
        
        Element root=myapp.getdomroot(xml);
        // If the reply does not parse, root is null, no rows are added and the spinner gets an
        // empty adapter. Each child of root is cast to Element and must have at least one child,
        // as row.get(1) is the label.
        for(int i=0;root!=null&&i<root.getChildNodes().getLength();i++){				
			Node node=root.getChildNodes().item(i);
			ArrayList<String> row=new ArrayList<String>();
			row.add(((Element)node).getAttribute("unid"));
			for(int j=0;j<node.getChildNodes().getLength();j++){
				row.add(node.getChildNodes().item(j).getChildNodes().item(0).getTextContent());
			}
			adapter.add(row.get(1));								
			ClazzsData.add(row);
		}
        spinner_clazzs.setAdapter(adapter);
        // Once a non-empty adapter is set, the spinner reports its first position as selected, so
        // the first class's students load with no user action.
        spinner_clazzs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				loadstudent(ClazzsData.get(position).get(0));
			}
			public void onNothingSelected(AdapterView<?> parent) {
				Toast.makeText(ManageclazzActivity.this, " 没选中 ", Toast.LENGTH_LONG).show();
			}					
		});
	}
	private void handler_1(String xml){
		// A new list is assigned instead of clearing the old one. This works because the adapter
		// reads the StudentData field on every call. Ticks of the class shown before are dropped.
		StudentData=new ArrayList<ArrayList<String>>();
		studentAdapter.setIsSelected(new HashMap<String, Boolean>());
		System.out.println(xml);
		// A null root leaves StudentData empty, so the list is redrawn with no rows.
		Element root=myapp.getdomroot(xml);
		for(int i=0;root!=null&&i<root.getChildNodes().getLength();i++){				
			Node node=root.getChildNodes().item(i);
			ArrayList<String> row=new ArrayList<String>();
			row.add(((Element)node).getAttribute("unid"));
			for(int j=0;j<node.getChildNodes().getLength();j++){
				row.add(node.getChildNodes().item(j).getChildNodes().item(0).getTextContent());
			}
			StudentData.add(row);				
		}
    	studentAdapter.notifyDataSetChanged();
	}
	private void handler_2(String xml){
		System.out.println(xml);
		Element root=myapp.getdomroot(xml);
		// The status and result nodes are read from the first child of the root. Only status "1"
		// counts as success; a reply that does not parse is a failure.
		Node doc=root==null?null:root.getChildNodes().item(0);
		// Both start empty, so a reply without a status node also counts as a failure.
		String status="";
		String result="";
		for(int i=0;doc!=null&&i<doc.getChildNodes().getLength();i++){
			Node node=doc.getChildNodes().item(i);			
			if(node.getNodeName().equals("status")){
				status=node.getTextContent();				
			}else if(node.getNodeName().equals("result")){		
				result=node.getTextContent();			
			}
		}
		if(status.equals("1")){			
			Toast.makeText(this, "登记成功!", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, "登记失败！", Toast.LENGTH_SHORT).show();
		}
	}
		
	private EditText cur_editText=null;
	private String date_str="";
	private String time_str="";
	private Calendar c = null;
	private static final int DATE_DIALOG=0;
	private static final int TIME_DIALOG=1;
	private void myshowDialog(int flag) {
		switch (flag) {
		case DATE_DIALOG:						
			// The text is parsed back into a Calendar to preselect the picker; Calendar.MONTH is
			// zero-based, as the picker expects.
			c = myapp.strtocalendardate(date_str);
			int cur_year = c.get(Calendar.YEAR);
			int cur_month = c.get(Calendar.MONTH);
			int cur_day = c.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog date = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
							// Month and day are padded to two digits: monthOfYear 2 and dayOfMonth
							// 5 give "-03-05".
							date_str = "" + year + "-"	+ ((monthOfYear + 1) > 9 ? (monthOfYear + 1) : ("0" + (monthOfYear + 1))) + "-" 	+ (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth));
							cur_editText.setText(date_str);
						}
					}, cur_year, cur_month, cur_day);
			date.show();
			break;
		case TIME_DIALOG:
			c = myapp.strtocalendartime(time_str);
			TimePickerDialog time = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {				
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
									// Hour 7 and minute 5 give "07:05".
									time_str = (hourOfDay > 9? hourOfDay : ("0" + hourOfDay))+ ":"+ (minute>9 ? minute : ("0" + minute));
									cur_editText.setText(time_str);
								}
							}, c.get(Calendar.HOUR_OF_DAY),
							c.get(Calendar.MINUTE), false);
			time.show();
			break;
		}
	}
	
	/**
	 * Row data comes from the activity's StudentData, not from ArrayAdapter's own list. Checked
	 * state is kept per student unid in isSelected and is cleared when another class's students
	 * are loaded.
	 */
	public class StudentListAdapter extends ArrayAdapter<Object> {
		
		private Context mContext;
		int mTextViewResourceID = 0;

		public StudentListAdapter(Context context,int textViewResourceId) {
			// ArrayAdapter's own list stays empty; getCount and getView are overridden to use
			// StudentData instead.
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
			isSelected = new HashMap<String, Boolean>();
		}

		public int getCount() {
			return StudentData.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// position indexes whatever list StudentData currently refers to, which handler_1 may
			// have replaced before notifyDataSetChanged.
			final ArrayList<String> data = StudentData.get(position);
			
			if (convertView == null) {
				// Only a fresh row is inflated; a recycled one keeps its views and gets new text
				// and a new listener below.
				convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
			}
			TextView name=(TextView)convertView.findViewById(R.id.friendlist_name);
			TextView phone=(TextView)convertView.findViewById(R.id.friendlist_phone);
			TextView state=(TextView)convertView.findViewById(R.id.friendlist_clazzroom);
			final CheckBox cb = ((CheckBox) convertView.findViewById(R.id.friendlist_cb));
			
			name.setText(data.get(1));
			// Index 3 goes to the phone view and index 2 to the clazzroom view.
			phone.setText(data.get(3));
			state.setText(data.get(2));
			// recycled rows must show this student's own selection state
			cb.setChecked(Boolean.TRUE.equals(isSelected.get(data.get(0))));
			
			// A new listener is set on every bind, so the captured data is always this row's
			// student, not the row's earlier occupant.
			cb.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// A student never clicked has no entry; it is stored as false first so the
					// toggle below turns the first click into true.
					if (isSelected.get(data.get(0)) == null) {
						isSelected.put(data.get(0), false);
					}
					if (isSelected.get(data.get(0))) {
						
						isSelected.put(data.get(0), false);
						setIsSelected(isSelected);
					} else {
						
						isSelected.put(data.get(0), true);
						setIsSelected(isSelected);
					}

				}
			});

			return convertView;
		}

		private HashMap<String, Boolean> isSelected;
		public HashMap<String, Boolean> getIsSelected() {
			return isSelected;
		}

		/**
		 * handler_1 passes a fresh map here to forget the ticks of the class shown before.
		 */
		public void setIsSelected(HashMap<String, Boolean> isSelected) {
			this.isSelected = isSelected;
		}
		
		// ids of the checked students, each followed by a comma
		public String getSelectid(){
			String s0="";
			// Order follows HashMap iteration, not list order, and false entries are skipped:
			// ticking unids a and b gives "a,b," or "b,a,".
			for(Iterator iter = isSelected.keySet().iterator(); iter.hasNext();){
				Object key = iter.next();
				Boolean val=isSelected.get(key);
				if(val){
					s0+=key+",";
				}
			}
			return s0;
		}

	}
}
