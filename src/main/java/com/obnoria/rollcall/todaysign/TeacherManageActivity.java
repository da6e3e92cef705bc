/*
 * Shows the students of one course, passed in as the "courseid" extra, and lets a teacher mark or
 * undo a make-up sign-in for each. Every network call runs on a plain background thread and
 * returns its reply through the handler as a Message whose what field picks the step: 0 for the
 * list, 1 for a sign, 2 for a cancel. The handler runs on the thread that built the activity, so
 * only it replaces or edits CourseStudentData and notifies the adapter, which reads that list
 * directly. Sign and cancel replies carry the student id in front of the XML, so the handler knows
 * which row to update.
 */
package com.obnoria.rollcall.todaysign;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TeacherManageActivity extends Activity {
	/**
	 * Set in onDestroy; the handler then drops any reply that arrives afterwards.
	 */
	private boolean isexit=false;
	private ListView coursestudent_list;
	private CourseStudentListAdapter coursestudentAdapter=null;
	/**
	 * One row per student: index 0 is the unid attribute, then the text of each child element in
	 * document order; index 3 is shown as the name, 5 as the class, 6 is the status ("0" not
	 * signed, "1" signed, "2" made up) and 7 a note.
	 */
	private ArrayList<ArrayList<String>> CourseStudentData=new ArrayList<ArrayList<String>>();
	private MyApp myapp;
	/**
	 * Read from the launching intent's extras, which must be present or onCreate fails on a null
	 * bundle; sent with every list, sign and cancel request.
	 */
	private String courseid="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 // Must run before setContentView, because a window feature cannot be requested once
		 // content has been added.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_coursestudent);
		Bundle bundle = getIntent().getExtras();   
		courseid=bundle.getString("courseid");
		
		myapp=(MyApp)getApplication();
		
		ImageView btn_return=(ImageView)findViewById(R.id.signed_return);
		btn_return.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				TeacherManageActivity.this.finish();
			}
		});
		
		coursestudent_list=(ListView)findViewById(R.id.coursestudent_list);
		coursestudent_list.setAdapter(coursestudentAdapter);
		// The adapter takes its count and rows from CourseStudentData, not from ArrayAdapter's own
		// storage, so replacing that field is enough for a reload.
		coursestudentAdapter=new CourseStudentListAdapter(TeacherManageActivity.this,R.layout.t_coursestudentlist);
		coursestudent_list.setAdapter(coursestudentAdapter);

		TextView coursestudent_refresh=(TextView)findViewById(R.id.coursestudent_refresh);
		coursestudent_refresh.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				loadcoursestudent();
			}
		
		});
		// The first load starts at once; the refresh text repeats the same request.
		loadcoursestudent();
	}
	
	private void loadcoursestudent(){
		// Runs off the UI thread because it fetches a URL; the result goes back only through
		// handler.
		new Thread(){
			public void run(){
				String urlstr=myapp.getServerhost()+"sign/getcoursetosignlist.action?id="+courseid;
				String rxml=myapp.geturlstring(urlstr, "JSESSIONID="+myapp.getSessionid());
				Message message=handler.obtainMessage();
					message.what=0;
					message.obj=rxml;
					handler.sendMessage(message);
			}
		}.start();
	}
	
	@SuppressWarnings("unchecked")
	private void handler_0(Message msg){
		// A fresh list each time, so rows from the previous load never linger; a null document
		// leaves it empty.
		CourseStudentData=new ArrayList<ArrayList<String>>();
		String rxml=(String)msg.obj;
		Element doc=myapp.getdomroot(rxml);
		for(int i=0;doc!=null&&i<doc.getChildNodes().getLength();i++)
		{
			Node participant=doc.getChildNodes().item(i);
			ArrayList onedata=new ArrayList();
			onedata.add(((Element)participant).getAttribute("unid"));
			for(int j=0;j<participant.getChildNodes().getLength();j++)
			{
				Node child=participant.getChildNodes().item(j);
				// an empty field has no child node; its text is then ""
				onedata.add(child.getTextContent());
			}
			// Each student element needs at least six child elements, or get(6) throws; students
			// with status "1" are left out, so the list holds only those still to sign or already
			// made up.
			String status=(String)onedata.get(6);
			if(!status.equals("1"))
			{
				CourseStudentData.add(onedata);
			}
		}
		coursestudentAdapter.notifyDataSetChanged();
	}
	
	private void handler_1(String rxml){
		// the first 32 characters are the student id, the rest is the server reply
		String userid=rxml.substring(0,32);
		rxml=rxml.substring(32, rxml.length());
		Element doc=myapp.getdomroot(rxml);
		// Only the first child of the root is searched for a status element; if none is found,
		// status stays "" and the failure toast shows.
		Node data=doc==null?null:doc.getChildNodes().item(0);
		String status="";
		for(int i=0;data!=null&&i<data.getChildNodes().getLength();i++)
		{
			Node child=data.getChildNodes().item(i);
			if(child.getNodeName().equals("status"))
			{
				status=child.getTextContent();
			}
		}
		if(status.equals("1"))
		{
			Toast.makeText(TeacherManageActivity.this, "补签成功!", Toast.LENGTH_SHORT).show(); 
			for(int i=0;i<CourseStudentData.size();i++)
			{
				if((CourseStudentData.get(i).get(0)).equals(userid))
				{
					ArrayList ar=CourseStudentData.get(i);
					// Status "2" makes getView hide the sign button and show cancel; the same list
					// object is stored back.
					ar.set(6, "2");
					ar.set(7, "补签成功");
					CourseStudentData.set(i, ar);
					coursestudentAdapter.notifyDataSetChanged();
					// Ends the loop after the first row with this id.
					i=CourseStudentData.size();
				}
			}
		}
		else
		{
			Toast.makeText(TeacherManageActivity.this, "补签失败！", Toast.LENGTH_SHORT).show(); 
		}
	}
	
	private void handler_2(String rxml){
		String userid=rxml.substring(0,32);
		rxml=rxml.substring(32, rxml.length());
		Element doc=myapp.getdomroot(rxml);
		Node data=doc==null?null:doc.getChildNodes().item(0);
		String status="";
		for(int i=0;data!=null&&i<data.getChildNodes().getLength();i++)
		{
			Node child=data.getChildNodes().item(i);
			if(child.getNodeName().equals("status"))
			{
				status=child.getTextContent();
			}
		}
		
		if(status.equals("1"))
		{
			Toast.makeText(TeacherManageActivity.this, "撤销补签成功!", Toast.LENGTH_SHORT).show(); 
			for(int i=0;i<CourseStudentData.size();i++)
			{
				if((CourseStudentData.get(i).get(0)).equals(userid))
				{
					ArrayList ar=CourseStudentData.get(i);
					// Status "0" brings back the sign button in getView.
					ar.set(6, "0");
					ar.set(7, "撤销补签成功");
					CourseStudentData.set(i, ar);
					coursestudentAdapter.notifyDataSetChanged();
					i=CourseStudentData.size();
				}
			}
		}
		else
		{
			Toast.makeText(TeacherManageActivity.this, "撤销补签失败！", Toast.LENGTH_SHORT).show(); 
		}
	}

	 /**
	  * Created with the default constructor while the activity is constructed, so it is bound to
	  * the main looper and every handler_ method runs on the UI thread.
	  */
	 private Handler handler = new Handler(){
	        public void handleMessage(Message msg){
	        	super.handleMessage(msg);
				if(!isexit)
				{
		        	if(msg.what==0)
		            {
		        		handler_0(msg);
		            }
		        	else if(msg.what==1)
		            {
		        		handler_1((String)msg.obj);
		            }
		        	else if(msg.what==2)
		            {
		        		handler_2((String)msg.obj);
		            }
				}
	        }
	  };
	
    /**
     * Only getCount and getView are overridden; both read the outer CourseStudentData, so
     * ArrayAdapter's internal list stays empty.
     */
    public class CourseStudentListAdapter extends ArrayAdapter<Object> {
    	int mTextViewResourceID;
    	private Context mContext;
    	public CourseStudentListAdapter(Context context, int textViewResourceID) {
    		super(context, textViewResourceID);
    		this.mTextViewResourceID = textViewResourceID;
    		mContext = context;
    	}

    	public int getCount() {
    		return CourseStudentData.size();
    	}

    	public View getView(final int position, View convertView, ViewGroup parent) {
    		// Final so the click listeners below keep this row's data, even if a reload later
    		// replaces the outer list.
    		final ArrayList<String> onedata = CourseStudentData.get(position);
    		if (convertView == null) {
    			convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
    		}
    		TextView name=(TextView)convertView.findViewById(R.id.textview_name);
    		TextView clazz=(TextView)convertView.findViewById(R.id.textview_clazz);
    		TextView sign=(TextView)convertView.findViewById(R.id.button_sign);
    		// Listeners are set on every call because a recycled view would otherwise act on the
    		// id of the row it last showed.
    		sign.setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
    				sign_student(onedata.get(0));
    			}
    		
    		});
    		
    		TextView cancel=(TextView)convertView.findViewById(R.id.button_cancel);
    		cancel.setOnClickListener(new OnClickListener(){
    			public void onClick(View v) {
    				cancel_student(onedata.get(0));
    			}
    		
    		});
    		name.setText(onedata.get(3));
			clazz.setText(onedata.get(5));
    		// The status alone decides the buttons: "0" shows sign, "2" shows cancel, "1" hides
    		// both.
    		if(onedata.get(6).equals("0"))
			{//未签到
    			sign.setVisibility(View.VISIBLE);
    			cancel.setVisibility(View.GONE);
			}
			else if(onedata.get(6).equals("1"))
			{//已签到
				sign.setVisibility(View.GONE);
    			cancel.setVisibility(View.GONE);
			}
			else if(onedata.get(6).equals("2"))
			{//补签
				sign.setVisibility(View.GONE);
    			cancel.setVisibility(View.VISIBLE);
			}  		
    		return convertView;
    	}
    }
    
    @Override
    protected void onDestroy()
    {
    	// Replies from threads still running after this point are ignored by the handler.
    	isexit=true;
		super.onDestroy();
    }
    
    private void sign_student(final String id){
		new Thread(){
			public void run(){
				// each request has its own map, so two quick taps cannot mix their ids
				Map map=new HashMap();
				map.put("courseid",courseid);
				map.put("tosignid",id);
				String hpath=myapp.getServerhost()+"sign/teachersignstudent.action";
				String hcookie="JSESSIONID="+myapp.getSessionid();
				String rxml=myapp.posturlstr(hpath,hcookie, map);
				Message message=handler.obtainMessage();
				message.what=1;
				// The id is prefixed so handler_1 can split off the first 32 characters to find
				// the row.
				message.obj=id+rxml;
				handler.sendMessage(message);
			}
		}.start();
	}
    
    /**
     * Works like sign_student but posts to the cancel action and tags the reply with what 2, which
     * handler_2 receives.
     */
    private void cancel_student(final String id){
		new Thread(){
			public void run(){
				Map map=new HashMap();
				map.put("courseid",courseid);
				map.put("tosignid",id);
				String hpath=myapp.getServerhost()+"sign/teachercancelstudent.action";
				String hcookie="JSESSIONID="+myapp.getSessionid();
				String rxml=myapp.posturlstr(hpath,hcookie, map);
				Message message=handler.obtainMessage();
				message.what=2;
				message.obj=id+rxml;
				handler.sendMessage(message);
			}
		}.start();
	}
}
