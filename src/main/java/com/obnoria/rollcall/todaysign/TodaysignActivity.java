/*
 * Lists sign sessions from sign/listsign.action and opens TosignActivity for a tapped row. Three
 * paths load the same list: loadtosign on a background thread with the reply parsed in handler_0,
 * pull-to-refresh through an AsyncTask that parses off the UI thread, and a reload after
 * TosignActivity returns RESULT_OK. Each path builds a new row list, puts it in toSignData, which
 * the adapter reads directly, and passes it to myapp.setToSignData. Load-more only hides the
 * footer.
 */
package com.obnoria.rollcall.todaysign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnoria.rollcall.MResource;
import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.xview.listview.OnRefreshListener;
import com.obnoria.rollcall.xview.listview.RefreshListView;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TodaysignActivity extends Activity implements OnRefreshListener {
	/**
	 * Set in onDestroy so the handler drops late replies; the pull-to-refresh task does not check
	 * it.
	 */
	private boolean isexit=false;
	private RefreshListView rListView;
	private TosignListAdapter tosignAdapter=null;
	/**
	 * Each row holds the unid attribute at index 0, then the text of each child element in order;
	 * getView joins 3 and 4 as the time and shows 9, 12 and 14 as classroom, subject and teacher,
	 * 15 as the state and 17 as a note.
	 */
	private ArrayList<ArrayList<String>> toSignData=new ArrayList<ArrayList<String>>();
	
	private MyApp myapp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏  
		super.onCreate(savedInstanceState);
		// The layout is looked up by name through MResource; the title-bar request above must come
		// before this call.
		setContentView(MResource.getIdByName(getApplication(), "layout", "todaysign"));
		myapp=(MyApp)getApplication();
		
		rListView = (RefreshListView) findViewById(R.id.tosign_lists);
		toSignData=new ArrayList<ArrayList<String>>();
		tosignAdapter=new TosignListAdapter(TodaysignActivity.this,R.layout.tosignlist);
		rListView.setAdapter(tosignAdapter);
		// This activity receives onDownPullRefresh and onLoadingMore from the list.
		rListView.setOnRefreshListener(this);
		
		rListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int index,long arg3) {
			    Intent intent = new Intent();
			    intent.setClass(TodaysignActivity.this, TosignActivity.class);
			    // position 0 is the pull-to-refresh header
			    intent.putExtra("data",toSignData.get(index-1));
			    // Request code 1 is matched in onActivityResult to reload once TosignActivity
			    // finishes with RESULT_OK.
			    startActivityForResult(intent,1);
			}
		});
		
		loadtosign();
	}
	
	public class TosignListAdapter extends ArrayAdapter<Object> {
    	int mTextViewResourceID;
    	private Context mContext;
    	public TosignListAdapter(Context context, int textViewResourceID) {
    		super(context, textViewResourceID);
    		this.mTextViewResourceID = textViewResourceID;
    		mContext = context;
    	}

    	public int getCount() {
    		return toSignData.size();
    	}
    	/**
    	 * Returns the position, not the row; the click listener reads toSignData itself.
    	 */
    	public Object getItem(int position) {
    		return position;
    	}
    	public long getItemId(int position) {
    		return position;
    	}
    	public boolean areAllItemsEnabled() {
    		return false;
    	}

    	public View getView(final int position, View convertView, ViewGroup parent) {
    		ArrayList<String> onedata = toSignData.get(position);
    		if (convertView == null) {
    			convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
    		}
    		// set on every call, as a recycled row may come from a position of the other parity
    		if(position%2==1)
    		{
    			convertView.setBackgroundResource(MResource.getIdByName(getApplication(), "drawable", "background_2"));
    		}
    		else
    		{
    			convertView.setBackgroundResource(MResource.getIdByName(getApplication(), "drawable", "background_1"));
    		}
    		TextView subjectna=(TextView)convertView.findViewById(R.id.tosignlist_subjectna);
    		TextView teacherna=(TextView)convertView.findViewById(R.id.tosignlist_teacherna);
    		TextView clazzroomna=(TextView)convertView.findViewById(R.id.tosignlist_clazzroomna);
    		TextView sstate=(TextView)convertView.findViewById(R.id.tosignlist_sstate);
    		TextView time=(TextView)convertView.findViewById(R.id.tosignlist_time);
    		TextView note=(TextView)convertView.findViewById(R.id.tosignlist_note);
    		// Hidden on every call and shown again only for state "9", so a recycled row does not
    		// keep an old note.
    		note.setVisibility(View.GONE);
    		subjectna.setText(onedata.get(12));
    		teacherna.setText(onedata.get(14));
    		clazzroomna.setText(onedata.get(9));
    		time.setText(onedata.get(3)+"--"+onedata.get(4));
    		if(onedata.get(15).equals("0"))
    		{
    			sstate.setText("待签");
    			sstate.setTextColor(Color.parseColor("#ff536d"));
    		}
    		else if(onedata.get(15).equals("1"))
    		{
    			sstate.setText("已签");
    			sstate.setTextColor(Color.parseColor("#04cfaa"));
    		}
    		else if(onedata.get(15).equals("2"))
    		{
    			sstate.setText("补签");
    			sstate.setTextColor(Color.parseColor("#04cfaa"));
    		}
    		else if(onedata.get(15).equals("9"))
    		{
    			sstate.setText("待接受");
    			sstate.setTextColor(Color.WHITE);
    			note.setVisibility(View.VISIBLE);
    			String ts=onedata.get(17);
    			// Drops the first 33 characters, so field 17 must be at least 33 long; a
    			// 40-character value shows its last 7 characters.
    			note.setText(ts.substring(33, ts.length()));
    		}
    		return convertView;
    	}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Any other result, such as backing out of TosignActivity, leaves the list as it is.
		if ((requestCode==1)&&(resultCode==Activity.RESULT_OK)) {
			loadtosign();
		}
	}

	@Override
	protected void onDestroy() 
    {
    	isexit=true;
		super.onDestroy();
    }
    
    @Override
	protected void onResume()
	{
		super.onResume();
		// Called on every return to the front, including after TosignActivity closes.
		myapp.setMainbottomShow(true);
	}
    
    private void loadtosign(){
		new Thread(){
			public void run(){
				String urlstr=myapp.getServerhost()+"sign/listsign.action";
				// The session id goes in as the JSESSIONID cookie; the reply string is handed to
				// handler as message 0.
				String rxml=myapp.geturlstring(urlstr, "JSESSIONID="+myapp.getSessionid());
				Message message=handler.obtainMessage();
				message.what=0;
				message.obj=rxml;
				handler.sendMessage(message);
			}
		}.start();
	}
    
    @SuppressWarnings("unchecked")
	private void handler_0(String rxml){
		// The field is swapped before parsing; the adapter picks up the new list on
		// notifyDataSetChanged.
		toSignData=new ArrayList<ArrayList<String>>();
		Element doc=myapp.getdomroot(rxml);
		if(doc!=null)
		{
			
			for(int i=0;i<doc.getChildNodes().getLength();i++)
			{
				Node participant=doc.getChildNodes().item(i);
				ArrayList onedata=new ArrayList();
				onedata.add(((Element)participant).getAttribute("unid"));
				for(int j=0;j<participant.getChildNodes().getLength();j++)
				{
					Node child=participant.getChildNodes().item(j);
					// Reads the first child node of each field element, so every field element
					// needs content; an empty one gives null here.
					Node childtext=child.getChildNodes().item(0);
					onedata.add(childtext.getTextContent());
				}
				toSignData.add(onedata);
			}
			// Only a parsed document updates MyApp's copy and notifies the adapter.
			myapp.setToSignData(toSignData);
			tosignAdapter.notifyDataSetChanged();
		}
	}
    
    /**
     * Bound to the main looper at construction, so handler_0 runs on the UI thread.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
        	super.handleMessage(msg);
			if(!isexit)
			{
	        	if(msg.what==0)
	            {
	        		handler_0((String)msg.obj);
	            }
			}
        }
  };

	@Override
	public void onDownPullRefresh() {
		new AsyncTask<Void,Void,Void>(){
			// the task fills its own list and hands it over on the UI thread
			ArrayList<ArrayList<String>> toSignData;
			@Override
			protected Void doInBackground(Void... params) {
				String urlstr=myapp.getServerhost()+"sign/listsign.action";
				String rxml=myapp.geturlstring(urlstr, "JSESSIONID="+myapp.getSessionid());
				Element doc;
				toSignData=new ArrayList<ArrayList<String>>();
				doc = myapp.getdomroot(rxml);
				if(doc!=null)
				{
					for(int i=0;i<doc.getChildNodes().getLength();i++)
					{
						Node participant=doc.getChildNodes().item(i);
						ArrayList onedata=new ArrayList();
						onedata.add(((Element)participant).getAttribute("unid"));
						for(int j=0;j<participant.getChildNodes().getLength();j++)
						{
							Node child=participant.getChildNodes().item(j);
							Node childtext=child.getChildNodes().item(0);
							onedata.add(childtext.getTextContent());
						}
						toSignData.add(onedata);
					}
				}
				// Unlike handler_0, this updates MyApp even when the document is null, with an
				// empty list.
				myapp.setToSignData(toSignData);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// The swap happens on the UI thread, just before the adapter is told the data
				// changed.
				TodaysignActivity.this.toSignData=toSignData;
				tosignAdapter.notifyDataSetChanged();
				// Closes the pull-to-refresh header once the new rows are in place.
				rListView.hideHeaderView();
			}
		}.execute();
	}

	

	@Override
	public void onLoadingMore() {
		// No data is loaded; the task only notifies the adapter and hides the footer on the UI
		// thread.
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				tosignAdapter.notifyDataSetChanged();
				rListView.hideFooterView();
			}
		}.execute();
	}
}
