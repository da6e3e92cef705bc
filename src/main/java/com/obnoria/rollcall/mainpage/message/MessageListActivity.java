/*
 * Shows a paged list of one kind of message, fetched as XML from the server, and lets the user
 * open, multi-select and delete messages. Each message is a list of strings: index 0 is the
 * element's unid attribute, and the later indexes hold the text of its child fields in document
 * order. By use, index 1 is a type code, 2 a target id, 3 the subject, 4 a timestamp and 5 a read
 * flag where "0" means unread. loadmessage and the delete paths make their requests on worker
 * threads and post the XML to handler on the UI thread. Pull-to-refresh and load-more use
 * AsyncTasks that swap their results in from onPostExecute. The field start is moved by each path
 * that adds or removes rows.
 */
package com.obnoria.rollcall.mainpage.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnoria.rollcall.MResource;
import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.todaysign.TosignActivity;
import com.obnoria.rollcall.xview.listview.OnRefreshListener;
import com.obnoria.rollcall.xview.listview.RefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MessageListActivity extends Activity implements OnRefreshListener
{
	/**
	 * Set in onDestroy so that handler drops replies arriving after the activity is gone.
	 */
	private boolean isexit=false;
	private MyApp myapp;
	private RefreshListView rListView;
	private MessageListAdapter messageAdapter = null;
	/**
	 * The adapter reads this field on every call, so reassigning it, as loadmessage and the
	 * refresh tasks do, shows on the next notifyDataSetChanged.
	 */
	private ArrayList<ArrayList<String>> messageData = new ArrayList<ArrayList<String>>();
	private int count = 100;
	/**
	 * One-based offset of the next row to request: 1 before any load, 21 after a first page of 20
	 * rows.
	 */
	private int start = 1;
	/**
	 * Both come from the launching intent's extras; sort is sent as the type parameter of every
	 * list request.
	 */
	private String sort,title;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(getApplication(), "layout", "message"));
		myapp=(MyApp)this.getApplication();
		Bundle bd=this.getIntent().getExtras();
		this.sort=(String) bd.get("sort");
		this.title=(String) bd.get("title");
		((TextView)findViewById(R.id.textview_title)).setText(title);
		rListView=(RefreshListView)this.findViewById(R.id.message_list);
		messageData = new ArrayList<ArrayList<String>>();
		messageAdapter = new MessageListAdapter(this, R.layout.messagelist);
		rListView.setAdapter(messageAdapter);
		rListView.setOnRefreshListener(this);
		ImageView btn_return=(ImageView)this.findViewById(R.id.reserve_return);
		btn_return.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Hands RESULT_OK with reload set to "0" back to the activity that started this
				// one.
				intent.putExtra("reload", "0");
		        MessageListActivity.this.setResult(RESULT_OK, intent);
				MessageListActivity.this.finish();
			}
		});
		rListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is shifted down by one before indexing messageData, so list
				// position 1 opens row 0.
				opendoc(position-1);
			}
		});
		CheckBox selall=(CheckBox)findViewById(R.id.cb_selectall);
		selall.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				CheckBox c=(CheckBox)v;
				// The checkboxes are redrawn from the adapter's selection map, hence the notify.
				messageAdapter.selectall(c.isChecked());
				messageAdapter.notifyDataSetChanged();
			}
		});
		TextView message_del=(TextView)findViewById(R.id.message_del);
		message_del.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The ids are joined with a trailing comma, e.g. "a,b,", and the string is empty
				// when nothing is selected.
				final String ids=messageAdapter.getSelectid();
				if(ids.trim().equals("")){
					Toast.makeText(MessageListActivity.this, "未选择消息！", Toast.LENGTH_SHORT).show();
				}else{
					// what 2 routes the reply to handler_2, which reloads from the first page on
					// success.
					new Thread(){
						@Override
						public void run(){
							String url=myapp.getServerhost()+"sign/messageeddel.action?id="+ids;
							String backxml=myapp.geturlstring(url, "JSESSIONID="+myapp.getSessionid());
							Message msg=handler.obtainMessage();
							msg.what=2;
							msg.obj=backxml;
							handler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
		loadmessage();
		
	}

	/**
	 * Chooses a screen by the row's type code and then marks an unread row as read locally.
	 * Positions past the end of messageData are ignored.
	 */
	private void opendoc(int position){
		if(messageData.size()>position){
			ArrayList<String> data=messageData.get(position);
			// A notice gets its message id only while unread, so a notice that was already read is
			// opened with an empty msgid.
			if(data.get(1).equals("4")){
				Intent message = new Intent();
				message.setClass(MessageListActivity.this, NoticeActivity.class);
				message.putExtra("id", data.get(2));
				if(data.get(5).equals("0")){
					message.putExtra("msgid", data.get(0));
				}else{
					message.putExtra("msgid", "");
				}
				MessageListActivity.this.startActivityForResult(message, 4);
			}else if(data.get(1).equals("2")||data.get(1).equals("1")||data.get(1).equals("0")||
					data.get(1).equals("3")||data.get(1).equals("10")||data.get(1).equals("11")){
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
             	Date date = new Date();
             	date = new Date(date.getTime()+myapp.getTime_delayed());
         		// The first ten characters of the pattern are the day part. The device clock is
         		// shifted by getTime_delayed milliseconds before it is compared with the row's
         		// timestamp.
         		String cur_date=df.format(date).substring(0, 10);
         		if(cur_date.equals(data.get(4).substring(0, 10))){
					if(data.get(5).equals("0")){
						final String msgid=data.get(0);
						// Reports the open to the server without waiting; the reply is only
						// printed.
						new Thread(){
							@Override
							public void run(){
								String url=myapp.getServerhost()+"sign/openmessage.action?msgid="+msgid;
								String backxml=myapp.geturlstring(url, "JSESSIONID="+myapp.getSessionid());
								System.out.println(backxml);
							}
						}.start();
						
					}
					Intent message = new Intent();
					message.setClass(MessageListActivity.this, TosignActivity.class);
					message.putExtra("tosignid", data.get(2));
					message.putExtra("receive", "0");
					// The request code is the type number itself, e.g. 10 for type "10".
					MessageListActivity.this.startActivityForResult(message, Integer.parseInt(data.get(1)));
         		}else{
         			// A sign-type message from another day opens read-only in MessageShowActivity.
         			Intent message = new Intent();
         			message.setClass(MessageListActivity.this, MessageShowActivity.class);
         			message.putExtra("message", data);
         			MessageListActivity.this.startActivity(message);
         		}
			}else if(data.get(1).equals("4")||data.get(1).equals("5")||data.get(1).equals("6")||
					data.get(1).equals("7")||data.get(1).equals("8")||data.get(1).equals("9")||
					data.get(1).equals("12")){
				Intent message = new Intent();
				message.setClass(MessageListActivity.this, MessageShowActivity.class);
				message.putExtra("message", data);
				MessageListActivity.this.startActivity(message);
			}
			
			// This runs for every type, including codes no branch opened, so the new marker clears
			// on the next redraw.
			if(data.get(5).equals("0")){
				data.set(5, "1");
				messageData.set(position, data);
				messageAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Removes the row at once and only reports the server's answer later through handler_1, so a
	 * failed delete leaves the row gone until the next reload.
	 */
	private void deldoc(int position){
		if(messageData.size()>position){
			final String msgid=messageData.get(position).get(0);
			new Thread(){
				@Override
				public void run(){
					String url=myapp.getServerhost()+"sign/messageeddel.action?id="+msgid;
					String backxml=myapp.geturlstring(url, "JSESSIONID="+myapp.getSessionid());
					Message msg=handler.obtainMessage();
					msg.what=1;
					msg.obj=backxml;
					handler.sendMessage(msg);
				}
			}.start();
			// Keeps the offset aligned with the rows held. With 40 rows and start 41, removing one
			// gives 40, so the next page does not skip a row.
			start=start-1;
			messageData.remove(position);
			messageAdapter.notifyDataSetChanged();
		}
	}
	protected void onDestroy(){
		this.isexit=true;
		super.onDestroy();
	}
	private void loadmessage(){
		// An offset of 1 means a fresh load, so the old rows are replaced instead of appended to.
		if(start==1){
			messageData = new ArrayList<ArrayList<String>>();
		}
		new Thread(){
			@Override
			public void run(){
				// The page size is fixed at 20 in the request.
				String url=myapp.getServerhost()+"sign/messageedlist.action?start="+start+"&count=20&type="+sort;
				String backxml=myapp.geturlstring(url, "JSESSIONID="+myapp.getSessionid());
				Message msg=handler.obtainMessage();
				msg.what=0;
				msg.obj=backxml;
				handler.sendMessage(msg);
			}
		}.start();
		
	}
	/**
	 * Appends one row per child element of the reply root. Each field is read as the text of the
	 * field's first child node.
	 */
	private void handler_0(Message msg){
		String newxml=(String)msg.obj;
    	Element root=myapp.getdomroot(newxml);
    	if(root!=null){
			for(int i=0;i<root.getChildNodes().getLength();i++){
				Node doc=root.getChildNodes().item(i);
				ArrayList<String> data_l=new ArrayList<String>();
				data_l.add(((Element)doc).getAttribute("unid"));
				for(int j=0;j<doc.getChildNodes().getLength();j++){
		        	data_l.add(doc.getChildNodes().item(j).getChildNodes().item(0).getTextContent());
				}
		        this.messageData.add(data_l);
		        // Counting rows as they are added moves the offset past them: 20 rows from start 1
		        // leave start at 21.
		        start++;
			}
        	// A null root from a reply that cannot be parsed leaves the list unchanged.
        	this.messageAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Only reports the outcome; deldoc has already removed the row and adjusted start.
	 */
	private void handler_1(String backxml){
		Element root=myapp.getdomroot(backxml);
        String backstr = "";
        // an unparsable reply counts as a failed delete
        if(root!=null && root.getChildNodes().getLength()>0){
	        // The status is read from the children of the root's first child. If several are named
	        // status, the last one wins, and only "1" counts as success.
	        Node status = root.getChildNodes().item(0);
	    	for (int i = 0; i < status.getChildNodes().getLength(); i++) {
	            Node item_node = status.getChildNodes().item(i);
	            if(item_node.getNodeName().equals("status")){
	            	backstr = item_node.getTextContent();
	            }
	    	}
        }
    	if(backstr.equals("1")){
    		Toast.makeText(MessageListActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
    	}else{
    		Toast.makeText(MessageListActivity.this, "删除失败！", Toast.LENGTH_SHORT).show();
    	}
	}
	private void handler_2(String backxml){
		Element root=myapp.getdomroot(backxml);
        String backstr = "";
        // an unparsable reply counts as a failed delete
        if(root!=null && root.getChildNodes().getLength()>0){
	        Node status = root.getChildNodes().item(0);
	    	for (int i = 0; i < status.getChildNodes().getLength(); i++) {
	            Node item_node = status.getChildNodes().item(i);
	            if(item_node.getNodeName().equals("status")){
	            	backstr = item_node.getTextContent();
	            }
	    	}
        }
    	if(backstr.equals("1")){
    		Toast.makeText(MessageListActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
    		// Resetting to 1 makes loadmessage replace the list, so rows deleted on the server
    		// disappear.
    		start=1;
    		// Also drops the ids of the deleted rows from the selection map.
    		messageAdapter.selectall(false);
    		((CheckBox)findViewById(R.id.cb_selectall)).setChecked(false);
    		loadmessage();
    	}else{
    		Toast.makeText(MessageListActivity.this, "删除失败！", Toast.LENGTH_SHORT).show();
    	}
	}
	/**
	 * Constructed without a looper, so it binds to the thread that creates the activity. The
	 * handler_* methods therefore run on the UI thread, where touching views and messageData is
	 * allowed.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isexit) {
				return;
			} else {
	            if (msg.what == 0) {
	            	handler_0(msg);
	            }else if (msg.what == 1) {
	            	handler_1((String)msg.obj);
	            }else if (msg.what == 2) {
	            	handler_2((String)msg.obj);
	            }
			}
        }
	};

	@Override
	public void onDownPullRefresh() {
		// Resets to the first page and rebuilds the list in the background. The list, the offset
		// and the adapter change only in onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			// the task fills its own list and offset and hands them over on the UI thread
			ArrayList<ArrayList<String>> messageData;
			// These fields shadow the activity's, so the background work never writes the list the
			// adapter is drawing from.
			int start;
			@Override
			protected Void doInBackground(Void... params) {
				start=1;
				String url=myapp.getServerhost()+"sign/messageedlist.action?start="+start+"&count=20&type="+sort;
				String backxml=myapp.geturlstring(url, "JSESSIONID="+myapp.getSessionid());
				Element root=myapp.getdomroot(backxml);
				messageData= new ArrayList<ArrayList<String>>();
				if(root!=null){
					for(int i=0;i<root.getChildNodes().getLength();i++){
						Node doc=root.getChildNodes().item(i);
						ArrayList<String> data_l=new ArrayList<String>();
						data_l.add(((Element)doc).getAttribute("unid"));
						for(int j=0;j<doc.getChildNodes().getLength();j++){
				        	data_l.add(doc.getChildNodes().item(j).getChildNodes().item(0).getTextContent());
						}
						messageData.add(data_l);
				        // After a full page of 20 rows this is 21, the offset for the next
				        // load-more.
				        start++;
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// The handover happens on the UI thread. A reply that cannot be parsed yields an
				// empty list and an offset of 1.
				MessageListActivity.this.messageData=messageData;
				MessageListActivity.this.start=start;
				messageAdapter.notifyDataSetChanged();
				rListView.hideHeaderView();
			}
		}.execute();
	}

	@Override
	public void onLoadingMore() {
		new AsyncTask<Void, Void, Void>() {
			// the task fills its own list and offset and hands them over on the UI thread
			ArrayList<ArrayList<String>> messageData=new ArrayList<ArrayList<String>>(MessageListActivity.this.messageData);
			int start=MessageListActivity.this.start;
			@Override
			protected Void doInBackground(Void... params) {
		        String url=myapp.getServerhost()+"sign/messageedlist.action?start="+start+"&count=20&type="+sort;
					String backxml=myapp.geturlstring(url, "JSESSIONID="+myapp.getSessionid());
					Element root=myapp.getdomroot(backxml);
					if(root!=null){
						for(int i=0;i<root.getChildNodes().getLength();i++){
							Node doc=root.getChildNodes().item(i);
							ArrayList<String> data_l=new ArrayList<String>();
							data_l.add(((Element)doc).getAttribute("unid"));
							for(int j=0;j<doc.getChildNodes().getLength();j++){
					        	data_l.add(doc.getChildNodes().item(j).getChildNodes().item(0).getTextContent());
							}
							messageData.add(data_l);
					        // From start 21, a second page of 20 rows leaves 41.
					        start++;
						}
					}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				MessageListActivity.this.messageData=messageData;
				MessageListActivity.this.start=start;
				messageAdapter.notifyDataSetChanged();
				rListView.hideFooterView();
			}
		}.execute();
	}
    /**
     * Row adapter backed by the activity's messageData rather than its own item list.
     */
    public class MessageListAdapter extends ArrayAdapter<Object>{
		int mTextViewResourceID=0;
		private Context mContext;
		/**
		 * Checkbox state keyed by message unid, so a selection follows its message when rows shift
		 * or views are recycled.
		 */
		private HashMap<String, Boolean> isSelected;
		/**
		 * Touch coordinates shared by every row's touch listener.
		 */
		private float x = 0;
		private float y = 0;
		private float ux = 0;
		private float uy = 0;
		public MessageListAdapter(Context con,int textViewResourceId ){
			super(con,textViewResourceId);
			this.mTextViewResourceID=textViewResourceId;
			this.mContext=con;
			isSelected = new HashMap<String, Boolean>();
		}
		@Override
		public int getCount() {
			return messageData.size();
		}
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row data.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		private int[] colors = new int[] { 0XFF626569, 0XFF4F5257 }; 
		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			// Captured as final so the listeners below act on this row's data.
			final ArrayList<String> data=messageData.get(position);
			if (null==convertView){
				convertView=LayoutInflater.from(mContext).inflate(this.mTextViewResourceID,null);
			}
			// set on every call, as a recycled row may come from a position of the other parity
			if (position %2 ==1) {
				convertView.setBackgroundResource(MResource.getIdByName(MessageListActivity.this.getApplication(), "drawable", "a_background_4"));//对应背景色
			} else {
				convertView.setBackgroundResource(MResource.getIdByName(MessageListActivity.this.getApplication(), "drawable", "a_background_5"));
			}
			TextView subject=(TextView)convertView.findViewById(R.id.message_subject);
			TextView time=(TextView)convertView.findViewById(R.id.message_date);
			TextView newmsg=(TextView)convertView.findViewById(R.id.message_new);
			TextView btndel=(TextView)convertView.findViewById(R.id.friendlist_delete);
			// Deletes this row and hides the button again.
			btndel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					deldoc(position);
					v.setVisibility(View.GONE);
				}
			});
			subject.setText(data.get(3));
			time.setText(data.get(4));
			if(data.get(5).equals("0")){
				newmsg.setVisibility(View.VISIBLE);
			}else{
				newmsg.setVisibility(View.GONE);
			}
			final CheckBox checkbox=(CheckBox) convertView.findViewById(R.id.messagelist_cb);
			// A message seen for the first time is recorded as unselected.
			if(isSelected.get(data.get(0)) == null){ 
				isSelected.put(data.get(0), false); 
			} 
			if(isSelected.get(data.get(0))){ 
				checkbox.setChecked(true); 
			}else{ 
				checkbox.setChecked(false); 
			}
			checkbox.setOnClickListener(new OnClickListener( ){
				@Override
				public void onClick(View v) {
					if(isSelected.get(data.get(0)) == null){ 
						isSelected.put(data.get(0), false); 
					} 
					if(isSelected.get(data.get(0))){ 
						isSelected.put(data.get(0), false); 
						// The same map is put back, so this call changes nothing beyond the put
						// above.
						setIsSelected(isSelected);
					}else{ 
						isSelected.put(data.get(0), true); 
						setIsSelected(isSelected);
					}
				}
			});
			// A horizontal drag of more than 50 pixels reveals the delete button (leftward) or
			// hides it (rightward). A shorter movement counts as a tap and opens the message.
			convertView.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					TextView bnDelete=(TextView) v.findViewById(R.id.friendlist_delete);
					if(event.getAction()==MotionEvent.ACTION_DOWN){
		         		x=event.getX();   
		         		y=event.getY();
		         	}else if(event.getAction()==MotionEvent.ACTION_UP){  
		         		ux=event.getX();   
		         		uy=event.getY();
		         		// E.g. down at x 300, up at x 200: a leftward move of 100 pixels shows the
		         		// delete button.
		         		if(x>ux&&Math.abs(x-ux)>50){
		         			bnDelete.setVisibility(View.VISIBLE);
		         		}else if(x<ux&&Math.abs(x-ux)>50){
		         			bnDelete.setVisibility(View.GONE);
		         		}else{
		         			System.out.println(position);
		         			// Adapter positions need no header shift, unlike the item click in
		         			// onCreate.
		         			opendoc(position);
		         		}
		         		x=0;
		         		y=0;
		         	}else if(event.getAction()==MotionEvent.ACTION_MOVE){  
		         		ux=event.getX();  
		         		if(x>ux&&Math.abs(x-ux)>50){
		         			bnDelete.setVisibility(View.VISIBLE);
		         		}else if(x<ux&&Math.abs(x-ux)>50){
		         			bnDelete.setVisibility(View.GONE);
		         		}
		         	}
					// Returning true consumes every touch on the row.
					return true;
				}
			});
			return convertView;
		}
		public HashMap<String, Boolean> getIsSelected() {
			return isSelected;
		}
		public void setIsSelected(HashMap<String, Boolean> isSelected) {
			this.isSelected = isSelected;
		}
		/**
		 * Collects the unids marked true, each followed by a comma. Map order is not guaranteed.
		 */
		public String getSelectid(){
			String result="";
		 	Iterator<String> iter = isSelected.keySet().iterator();
		    while (iter.hasNext()){
		    	Object key = iter.next();
		    	Boolean val = isSelected.get(key);
		    	if(val){
		    		result=result+key+",";
		    	}
		    	
		    }
			return result;
		}
		/**
		 * true marks every row currently held as selected. false swaps in an empty map, and
		 * getView then re-adds entries as unselected.
		 */
		public void selectall(boolean flage){
			if(flage){
				for(int i=0;i<messageData.size();i++){
	        		ArrayList<String> data=messageData.get(i);
	        		if(isSelected.get(data.get(0)) == null){ 
	    				isSelected.put(data.get(0), true); 
	    			} 
	        		if(!isSelected.get(data.get(0))){ 
	    				isSelected.put(data.get(0), true);
	    			} 
				}
			}else{
				isSelected = new HashMap<String, Boolean>();
			}
		}
	}
}
