/*
 * Lets a user pick a managed class, a subject and a date range, lists the matching sign-in records
 * from the server, and registers leave for the ticked records. Each network call runs on a plain
 * thread and posts its XML reply to one main-thread Handler under a code: 0 for classes, 3 for
 * subjects, 1 for records and 2 for the leave result; the matching handler_N method parses that
 * reply. The pickers cascade: choosing a class sets clazzid and loads subjects, choosing a subject
 * sets subjectid and loads records, and choosing a date reloads subjects. SignedData is the list
 * the inner adapter reads, and pull-to-refresh and load-more build a new list in the background
 * and swap it in on the UI thread.
 */
package com.obnoria.rollcall.search.student;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.xview.listview.OnRefreshListener;
import com.obnoria.rollcall.xview.listview.RefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 学生签到信息Activity
 *
 */
public class StudentsignedActivity extends Activity implements OnRefreshListener{
private MyApp myapp;
/**
 * handleMessage dispatches replies only while this is false.
 */
private boolean isexit=false;
private RefreshListView signed_list;
private SignedListAdapter signedAdapter=null;
/**
 * Record rows read directly by SignedListAdapter: index 0 is the row's unid attribute and the rest
 * are child-element texts in reply order. Replacing or filling it shows on screen only after
 * notifyDataSetChanged.
 */
private ArrayList<ArrayList<String>> SignedData=new ArrayList<ArrayList<String>>();
/**
 * Rows line up with the class spinner's positions, so a spinner position indexes straight into
 * this list.
 */
private ArrayList<ArrayList<String>> ClazzsData=new ArrayList<ArrayList<String>>();
private ArrayList<ArrayList<String>> SubjectData=new ArrayList<ArrayList<String>>();
private Spinner spinner_clazzs,spinner_subject;
private EditText input_begindate,input_enddate;
/**
 * Only the first 10 characters of its output (yyyy-MM-dd) are used.
 */
private SimpleDateFormat  df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

/**
 * Query filters sent with every record request; the ids stay empty until a spinner reports a
 * selection.
 */
private String clazzid="",subjectid="",bdate="",edate="";

/**
 * Reused as the POST form body of the leave request; it is cleared before each use.
 */
private Map map=new HashMap();
@Override
protected void onCreate(Bundle savedInstanceState) {
	// requestWindowFeature has to run before setContentView, or the title feature cannot be
	// changed.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	super.onCreate(savedInstanceState);	
	myapp=(MyApp)getApplication();
	this.setContentView(R.layout.t_studentsigned);
	
	ImageView btn_return=(ImageView)findViewById(R.id.btn_return);	
	btn_return.setOnClickListener(new OnClickListener() {		
		@Override
		public void onClick(View arg0) {
			StudentsignedActivity.this.finish();
		}
	});
	
	
	Date _now=new Date();	
	// Subtracts one day (86,400,000 ms) from the current time after adding the app's
	// getTime_delayed value.
	Date yesterday=new Date(_now.getTime()+myapp.getTime_delayed()-(long)3600*1000*24);
	String yestoday=df.format(yesterday).substring(0, 10);
	
	input_begindate=(EditText)findViewById(R.id.input_begindate);
	input_begindate.setText(yestoday);
	input_begindate.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Remembers which of the two date fields the picker should write back to.
			cur_editText=(EditText) v; 
			
			date_str=cur_editText.getText().toString();
			myshowDialog(DATE_DIALOG);	
		}
	});
	input_enddate=(EditText)findViewById(R.id.input_enddate);
	input_enddate.setText(yestoday);
	input_enddate.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			cur_editText=(EditText) v; 
			
			date_str=cur_editText.getText().toString();
			myshowDialog(DATE_DIALOG);	
			
		}
	});
	
	spinner_clazzs=(Spinner)findViewById(R.id.spinner_clazz);
	spinner_subject=(Spinner)findViewById(R.id.spinner_subject);
	
	TextView btn_reserver=(TextView)findViewById(R.id.manageclazz_signleave);
	btn_reserver.setOnClickListener(new OnClickListener() {		
		@Override
		public void onClick(View v) {
			// getSelectid returns an empty string when no box is ticked, so the leave request is
			// never sent without a selection.
			if(signedAdapter.getSelectid().equals("")){
				Toast.makeText(StudentsignedActivity.this, "请选择学生", Toast.LENGTH_SHORT).show();
			}else{
				tosignleave();
			}
			
		}
	});
	
	// The reply is handled on the main thread only after onCreate returns, so signedAdapter below
	// already exists when later steps use it.
	loadclazzs();
	
	signed_list=(RefreshListView)findViewById(R.id.student_list);
	signedAdapter=new SignedListAdapter(this,R.layout.t_studentsignedlist);
	signed_list.setAdapter(signedAdapter);
	signed_list.setOnRefreshListener(this);
	
	signed_list.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int position,
				long arg3) {
			
		}
	});	
	// Ticks are kept in the adapter's own map keyed by unid, not in the list's choice state.
	signed_list.setChoiceMode(RefreshListView.CHOICE_MODE_SINGLE);
}

@Override
protected void onResume() {
	super.onResume();
	myapp.setMainbottomShow(true);
}

//载入 班级数据
private void loadclazzs(){
	new Thread(){
		@Override
		public void run() {
			// The session id goes along as a JSESSIONID cookie value so the server sees the
			// logged-in user.
			String url=myapp.getServerhost()+"sign/getmanageclazzlist.action";			
			String jsessionid=myapp.getSessionid();
			String jsession="JSESSIONID="+jsessionid;
			
			String resultxml=myapp.geturlstring(url, jsession);
			
			Message msg=handler.obtainMessage();
			msg.what=0;
			msg.obj=resultxml;			
			handler.sendMessage(msg);	
		}
	}.start();
	
}
//查询班级的科目
private void loadsubject(){
	new Thread(){
		@Override
		public void run() {
			// Stores the field texts in bdate and edate; pull-to-refresh and load-more reuse these
			// stored values instead of rereading the fields.
			bdate=input_begindate.getText().toString();
			edate=input_enddate.getText().toString();
			
			String url=myapp.getServerhost()+"sign/getclazzsubjectlist.action?clazzid="+clazzid+"&bdate="+bdate+"&edate="+edate;			
			String jsessionid=myapp.getSessionid();
			String jsession="JSESSIONID="+jsessionid;
			
			String resultxml=myapp.geturlstring(url, jsession);
			
			Message msg=handler.obtainMessage();
			msg.what=3;
			msg.obj=resultxml;			
			handler.sendMessage(msg);	
		}
	}.start();	
}


//载入学生签到列表
private void loadsigned(){
	// Emptying the list first makes the request below start at record 1, and its reply replaces
	// the old page instead of adding to it.
	SignedData=new ArrayList<ArrayList<String>>();
	// the list view must hear of the emptied list before its next layout
	signedAdapter.notifyDataSetChanged();
	new Thread(){
		@Override
		public void run() {
			bdate=input_begindate.getText().toString();
			edate=input_enddate.getText().toString();
			
			// The list was just emptied, so this is 1 here.
			int start=SignedData.size()+1;//从第几条记录开始取
			String url=myapp.getServerhost()+"sign/searchsubjectsigned.action?clazzid="+clazzid+"&bdate="+bdate
					+"&edate="+edate+"&subjectid="+subjectid+"&start="+start;			
			String jsessionid=myapp.getSessionid();
			String jsession="JSESSIONID="+jsessionid;
			
			String resultxml=myapp.geturlstring(url, jsession);
			
			Message msg=handler.obtainMessage();
			msg.what=1;
			msg.obj=resultxml;			
			handler.sendMessage(msg);	
		}
	}.start();
	
}

//执行登记请假
private void tosignleave(){
	new Thread(){
		@Override
		public void run() {
			//从Adapter里选出要登记请假的记录
			map.clear();
			// The adapter's ids are joined with a trailing comma, such as "a,b," for two ticked
			// rows.
			map.put("signedid", signedAdapter.getSelectid());
			
			String url=myapp.getServerhost()+"sign/signedleave.action";			
			String jsessionid=myapp.getSessionid();
			String jsession="JSESSIONID="+jsessionid;
			
			String resultxml=myapp.posturlstr(url, jsession,map);
			
			Message msg=handler.obtainMessage();
			msg.what=2;
			msg.obj=resultxml;			
			handler.sendMessage(msg);	
		}
	}.start();	
	
}


/**
 * Built in a field initializer while the activity is constructed on the main thread, so
 * handleMessage and every handler_N method run on the UI thread.
 */
private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if(!isexit){
			if(msg.what==0){
				handler_0((String) msg.obj);
			}else if(msg.what==1){
				handler_1((String) msg.obj);
			}else if(msg.what==2){
				handler_2((String) msg.obj);
			}else if(msg.what==3){
				handler_3((String) msg.obj);
			}		
		}
	}
}; 


/**
 * Parses the class list, fills the class spinner with each row's first text field (item index 1),
 * and starts the subject chain when a class is chosen.
 */
private void handler_0(String resultxml){
	System.out.println(resultxml);	
	final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
	ClazzsData=new ArrayList<ArrayList<String>>();	
	Element root=myapp.getdomroot(resultxml);
	// A reply that does not parse gives a null root, which yields an empty spinner.
	for(int i=0;root!=null&&i<root.getChildNodes().getLength();i++){
		Node node=root.getChildNodes().item(i);
		
		ArrayList<String> item=new ArrayList<String>();
		item.add(((Element) node).getAttribute("unid"));//0:clazzid		
		for(int j=0;j<node.getChildNodes().getLength();j++){
			Node node2=node.getChildNodes().item(j);
			// Each field element contributes the text of its first child, so the field order in
			// the reply fixes the index positions in the row.
			String text2=node2.getChildNodes().item(0).getTextContent();
			item.add(text2);
		}
		adapter.add(item.get(1));
		ClazzsData.add(item);
	}	
	// A spinner reports its initial selection once it has items, so the first class loads its
	// subjects without a user tap.
	spinner_clazzs.setAdapter(adapter);
	spinner_clazzs.setOnItemSelectedListener(new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			clazzid=ClazzsData.get(position).get(0);
			loadsubject();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			clazzid="";
			Toast.makeText(StudentsignedActivity.this, " 没选中 ", Toast.LENGTH_LONG).show();
		}
	});
}

/**
 * Same parsing as handler_0, but for subjects; choosing a subject fetches the record list.
 */
private void handler_3(String resultxml){
	System.out.println(resultxml);	
	final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
	SubjectData=new ArrayList<ArrayList<String>>();	
	Element root=myapp.getdomroot(resultxml);
	for(int i=0;root!=null&&i<root.getChildNodes().getLength();i++){
		Node node=root.getChildNodes().item(i);
		
		ArrayList<String> item=new ArrayList<String>();
		item.add(((Element) node).getAttribute("unid"));//0:subjectid		
		for(int j=0;j<node.getChildNodes().getLength();j++){
			Node node2=node.getChildNodes().item(j);
			String text2=node2.getChildNodes().item(0).getTextContent();
			item.add(text2);
		}
		adapter.add(item.get(1));
		SubjectData.add(item);
	}	
	spinner_subject.setAdapter(adapter);
	spinner_subject.setOnItemSelectedListener(new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			subjectid=SubjectData.get(position).get(0);
			
			loadsigned();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			subjectid="";
			Toast.makeText(StudentsignedActivity.this, " 没选中 ", Toast.LENGTH_LONG).show();
		}
	});
}

/**
 * Reads the leave reply and, on success, clears the ticks and reloads the records.
 */
private void handler_2(String resultxml){
	System.out.println(resultxml);			
	Element root=myapp.getdomroot(resultxml);
	// The reply's first child holds a status element and a result element. Only status "1" counts
	// as success; a reply that does not parse is a failure.
	Node doc=root==null?null:root.getChildNodes().item(0);
	String status="";
	for(int i=0;doc!=null&&i<doc.getChildNodes().getLength();i++){
		Node node=doc.getChildNodes().item(i);
		if(node.getNodeName().equals("status")){
			status=node.getTextContent();
		}else if(node.getNodeName().equals("result")){
			String text=node.getTextContent();
		}
	}
	// A missing status element leaves status empty, which counts as a failure.
	if(status.equals("1")){
		Toast.makeText(this, "登记成功!", Toast.LENGTH_SHORT).show();		
		// The sent rows are on leave now, so their ticks go. After a successful leave entry the
		// list is fetched again from the first record so the new states show.
		signedAdapter.setIsSelected(new HashMap<String,Boolean>());
		loadsigned();
	}else{
		Toast.makeText(this, "登记失败！", Toast.LENGTH_SHORT).show();
		
	}	
}


/**
 * Appends the parsed records to SignedData; because loadsigned emptied it beforehand, the result
 * is the first page.
 */
private void handler_1(String resultxml){	
	System.out.println(resultxml);
	Element root=myapp.getdomroot(resultxml);
	
	for(int i=0;root!=null&&i<root.getChildNodes().getLength();i++){
		Node node=root.getChildNodes().item(i);
		
		ArrayList<String> item=new ArrayList<String>();
		// Index 0 holds the record unid, which the adapter uses as the tick key.
		item.add(((Element) node).getAttribute("unid"));//0:records		
		for(int j=0;j<node.getChildNodes().getLength();j++){
			Node node2=node.getChildNodes().item(j);
			String text2=node2.getChildNodes().item(0).getTextContent();
			item.add(text2);
		}
		SignedData.add(item);
	}	
	signedAdapter.notifyDataSetChanged();
}

/**
 * Dialog ids for myshowDialog; the two date fields both open DATE_DIALOG.
 */
private static final int DATE_DIALOG = 0;
private static final int TIME_DIALOG = 1;
private EditText cur_editText=null; 
/**
 * date_str seeds the date picker from the tapped field's current text and then holds the chosen
 * date.
 */
private String date_str="",time_str="";
private Calendar c=null;

/**
 * Opens a picker preset from date_str or time_str and writes the result back into cur_editText.
 */
private void myshowDialog(int id){		
	switch (id) {
	case DATE_DIALOG:
		c=myapp.strtocalendardate(date_str);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog date=new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
								// Month and day are padded to two digits, and the month is shifted
								// from 0-based to 1-based: monthOfYear 2 and dayOfMonth 7 give
								// "-03-07" after the year.
								date_str=""+ year +"-" 
										+ (monthOfYear + 1 > 9 ? (monthOfYear + 1) : ("0" + (monthOfYear + 1))) 
										+ "-" 
										+ (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth));	
								cur_editText.setText(date_str);
								
								// A new date changes which subjects exist, so the subjects are
								// fetched again, and selecting one then reloads the records.
								loadsubject();
							}
						}, year, month, day);
		date.show();
		break;
	case TIME_DIALOG:
		// The picker starts from the current time_str and writes the chosen time back as "HH:mm",
		// for example "09:05".
		c=myapp.strtocalendartime(time_str);
		TimePickerDialog time=new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				time_str=""+ (hourOfDay > 9 ? hourOfDay : ("0" + hourOfDay)) 
						+ ":" 
						+ (minute > 9 ? minute : ("0" + minute));
				cur_editText.setText(time_str);
			}
		},c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),false);
		time.show();
		break;
		
	}
}

//================异步 刷新 / 加载更多 ========================
@Override
public void onDownPullRefresh() {
	// Pull-to-refresh loads the first page again into a new list and hides the header once the
	// list has been swapped in.
	new AsyncTask<Void, Void, Void>() {
		// the task fills its own list and hands it over on the UI thread
		ArrayList<ArrayList<String>> SignedData;
		@Override
		protected Void doInBackground(Void... params) {
			SignedData=new ArrayList<ArrayList<String>>();
			
			// The list was just created, so start is always 1 here.
			int start=SignedData.size()+1;//从第几条记录开始取
			String url=myapp.getServerhost()+"sign/searchsubjectsigned.action?clazzid="+clazzid+"&bdate="+bdate
					+"&edate="+edate+"&subjectid="+subjectid+"&start="+start;			
			String jsessionid=myapp.getSessionid();
			String jsession="JSESSIONID="+jsessionid;
			
			String resultxml=myapp.geturlstring(url, jsession);	
			Element root=myapp.getdomroot(resultxml);
			if(root!=null){//只要根正常就可以循环
				for(int i=0;i<root.getChildNodes().getLength();i++){
					Node node=root.getChildNodes().item(i);
					
					ArrayList<String> item=new ArrayList<String>();
					item.add(((Element) node).getAttribute("unid"));//0:records		
					for(int j=0;j<node.getChildNodes().getLength();j++){
						Node node2=node.getChildNodes().item(j);
						String text2=node2.getChildNodes().item(0).getTextContent();
						item.add(text2);
					}
					SignedData.add(item);
				}		
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {			
			// The swap happens in onPostExecute, which runs on the UI thread, so the adapter never
			// sees a list that is still being filled.
			StudentsignedActivity.this.SignedData=SignedData;
			signedAdapter.notifyDataSetChanged();		
			signed_list.hideHeaderView();
		}
	}.execute();	
}

@Override
public void onLoadingMore() {
	// Load-more fetches the next page after the rows already shown and appends it to a copy of the
	// current list.
	new AsyncTask<Void, Void, Void>() {
		// the task fills its own list and hands it over on the UI thread
		ArrayList<ArrayList<String>> SignedData=new ArrayList<ArrayList<String>>(StudentsignedActivity.this.SignedData);
		@Override
		protected Void doInBackground(Void... params) {		
			// With 20 rows already shown, start is 21, so the server returns records after those.
			int start=SignedData.size()+1;//从第几条记录开始取
			String url=myapp.getServerhost()+"sign/searchsubjectsigned.action?clazzid="+clazzid+"&bdate="+bdate
					+"&edate="+edate+"&subjectid="+subjectid+"&start="+start;			
			String jsessionid=myapp.getSessionid();
			String jsession="JSESSIONID="+jsessionid;
			
			String resultxml=myapp.geturlstring(url, jsession);
			Element root=myapp.getdomroot(resultxml);
			if(root!=null){//只要根正常就可以循环
				for(int i=0;i<root.getChildNodes().getLength();i++){
					Node node=root.getChildNodes().item(i);
					
					ArrayList<String> item=new ArrayList<String>();
					item.add(((Element) node).getAttribute("unid"));//0:records		
					for(int j=0;j<node.getChildNodes().getLength();j++){
						Node node2=node.getChildNodes().item(j);
						String text2=node2.getChildNodes().item(0).getTextContent();
						item.add(text2);
					}
					SignedData.add(item);
				}		
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {			
			StudentsignedActivity.this.SignedData=SignedData;
			signedAdapter.notifyDataSetChanged();
			signed_list.hideFooterView();
		
		}
	}.execute();	
}
//===================SignedList 适配器=======================
public class SignedListAdapter extends ArrayAdapter<Object>{		
	int mTextViewResourceID=0; 
    private Context mContext;
    /**
     * Tick state keyed by record unid rather than by position, so ticks stay with their rows when
     * list views are reused.
     */
    private HashMap<String, Boolean> isSelected;
    
	public SignedListAdapter(Context context, int textViewResourceId){
		super(context, textViewResourceId);
		mTextViewResourceID=textViewResourceId;	
		mContext = context;
		isSelected=new HashMap<String,Boolean>();
	}
	@Override
	public int getCount() {	
		// Counts the outer SignedData, not ArrayAdapter's own list, which stays empty.
		return SignedData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		final ArrayList<String> data=SignedData.get(position);
		
		if(convertView==null){
			convertView=LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);				
		}
		
		TextView name = (TextView) convertView.findViewById(R.id.signed_name);
		TextView date=(TextView)convertView.findViewById(R.id.signed_date);
		TextView time=(TextView)convertView.findViewById(R.id.signed_time);
		TextView state=(TextView)convertView.findViewById(R.id.signed_state);
		
		CheckBox checkbox=(CheckBox)convertView.findViewById(R.id.signed_cb);
		
		// Index 15 is the sign state, and only state "0" rows can be ticked; codes 0 to 3 are then
		// replaced by their display labels.
		String sstate=data.get(15);
		if(sstate.equals("0")){
			checkbox.setEnabled(true);
		}else{
			checkbox.setEnabled(false);
		}
		// Boolean.TRUE.equals treats a missing key as unticked, so a reused view never carries
		// over another row's tick.
		checkbox.setChecked(Boolean.TRUE.equals(isSelected.get(data.get(0))));
		
		if(sstate.equals("0")){ sstate="未签"; }
		else if(sstate.equals("1")){ sstate="已签"; }
		else if(sstate.equals("2")){ sstate="补签"; }
		else if(sstate.equals("3")){ sstate="请假"; }
		
		// Name, date, and start and end times come from record indexes 6, 2, 3 and 4 of the reply.
		name.setText(data.get(6));
		date.setText(data.get(2));
		time.setText(data.get(3)+" - "+data.get(4));
		state.setText(sstate);
		
		
		checkbox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing entry is first stored as false, so the toggle below can unbox it
				// safely.
				if(isSelected.get(data.get(0))==null){
					isSelected.put(data.get(0), false);
				}
				if(isSelected.get(data.get(0))){
					isSelected.put(data.get(0), false);
					setIsSelected(isSelected);
				}else{
					isSelected.put(data.get(0), true);
					setIsSelected(isSelected);
				}			
			}
		});
		
		return convertView;		
	}
	public HashMap<String, Boolean> getIsSelected() {
		return isSelected;
	}

	/**
	 * handler_2 passes a fresh empty map here to drop every tick at once.
	 */
	public void setIsSelected(HashMap<String, Boolean> isSelected) {
		this.isSelected = isSelected;
	}
	
	/**
	 * Builds a string of every ticked unid, each one followed by a comma, in HashMap order; it
	 * returns an empty string when none are ticked.
	 */
	public String getSelectid(){
		String unids="";
		Iterator iter=isSelected.keySet().iterator();
		while (iter.hasNext()) {
		    Object key = iter .next();
		    Boolean val=isSelected.get(key);
		    
		    if(val){
		    	unids=unids+key+",";
		    }
		}
		return unids;
	}
	
 }
}
