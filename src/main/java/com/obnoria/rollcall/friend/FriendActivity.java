/*
 * Shows the signed-in user's friend list, which is fetched from the server as XML, parsed into
 * rows, turned into SortModel entries sorted by pinyin initial, and shown in a RefreshListView
 * with a side letter index and a text filter. Each network call runs on its own background thread
 * and posts the raw reply to the handler with a what code: 0 for the list, 1 for an add request, 2
 * for an accept, 3 for a delete. The add, accept and delete replies each show a toast and then
 * reload the list. Adding a friend first opens the scan screen, and pull-to-refresh repeats the
 * list fetch in an AsyncTask that swaps the lists in on the main thread.
 */
package com.obnoria.rollcall.friend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnoria.rollcall.MResource;
import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.xview.CharacterParser;
import com.obnoria.rollcall.xview.ClearEditText;
import com.obnoria.rollcall.xview.PinyinComparator;
import com.obnoria.rollcall.xview.SideBar;
import com.obnoria.rollcall.xview.SortAdapter;
import com.obnoria.rollcall.xview.SortModel;
import com.obnoria.rollcall.xview.listview.OnRefreshListener;
import com.obnoria.rollcall.xview.listview.RefreshListView;
import com.obnoria.rollcall.xview.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FriendActivity extends Activity implements OnRefreshListener
{
	/**
	 * Set in onDestroy; once it is true the handler drops any reply that arrives late, so no toast
	 * or adapter change happens on a destroyed screen.
	 */
	private boolean isexit = false;
	private MyApp myapp;
	private RefreshListView friend_list;
	
	private SortAdapter adapter;  
	private ClearEditText mClearEditText;
	
	
	private TextView dialog;
	private SideBar sideBar;
	private CharacterParser characterParser;
	/**
	 * The full sorted list shown when the filter is empty. filterData reads it, and handler_0 and
	 * pull-to-refresh replace it.
	 */
	private List<SortModel> SourceDateList = new ArrayList<SortModel>();
	private PinyinComparator pinyinComparator;
	
	/**
	 * Raw rows from the last fetch: index 0 holds the node's unid attribute, then one entry per
	 * child node's text. filledData reads indexes 3, 4, 5 and 7, so each row needs at least eight
	 * entries.
	 */
	private ArrayList<ArrayList<String>> FriendData = new ArrayList<ArrayList<String>>(); 
	
	
	/**
	 * 消息对列
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Runs on the main thread. The what code picks the reply handler, and any other code
			// is ignored.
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
				else if(msg.what==3)
				{
					handler_3((String)msg.obj);
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "friend"));
		myapp=(MyApp)getApplication();

		ImageView friend_add = (ImageView)findViewById(R.id.friend_add);
		friend_add.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent=new Intent();
				intent.setClass(FriendActivity.this, CaptureActivity.class);
				// Request code 1 is what onActivityResult checks before it takes the scanned
				// value.
				startActivityForResult(intent, 1);
			}
		});
		
		TextView friend_refresh = (TextView)findViewById(R.id.friend_refresh);
		friend_refresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadfriend();
			}
		});
		
		initViews();
		// initViews must run first, because it creates characterParser, pinyinComparator,
		// friend_list and the adapter that handler_0 uses when the reply arrives.
		loadfriend();
	}

	

	private void initViews() 
	{
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() 
		{  
			@Override
			public void onTouchingLetterChanged(String s) 
			{  
				// getPositionForSection takes the letter as a char. A result of -1 means no entry
				// has that letter, and the list is left where it is.
				int position = adapter.getPositionForSection(s.charAt(0));  
				if (position != -1) 
				{  
					// position 0 of the list is the pull-to-refresh header
					friend_list.setSelection(position + 1);  
				}                
			}  
        });  
        friend_list= (RefreshListView) findViewById(R.id.friend_list);  
        friend_list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {  
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {  
			}         
        });   
        friend_list.setOnRefreshListener(this);
        // The adapter starts on the still-empty list and is replaced once data arrives.
        adapter = new SortAdapter(this, SourceDateList);  
        friend_list.setAdapter(adapter);
        
        mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
        mClearEditText.addTextChangedListener(new TextWatcher() 
        {   
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            { 
                // Filtering runs again on every change to the text.
                filterData(s.toString());  
            }  
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}  
            @Override  
            public void afterTextChanged(Editable s) {}  
        });
	}
	
	/**
	 * Builds one SortModel per raw row: uuid from index 0, name from 3, phone from 4, state from 5
	 * and class name from 7. The sort letter is the uppercased first character of the name's
	 * pinyin. For example, pinyin starting "zh" gives "Z", while pinyin starting with a digit or
	 * symbol gives "#".
	 */
	private List<SortModel> filledData(ArrayList<ArrayList<String>> date) 
    {  
        List<SortModel> mSortList = new ArrayList<SortModel>();         
        for (int i = 0; i < date.size(); i++) 
        {  
            SortModel sortModel = new SortModel();  
            sortModel.setName(date.get(i).get(3));  
            sortModel.setPhone(date.get(i).get(4));
            sortModel.setUuid(date.get(i).get(0));
            sortModel.setState(date.get(i).get(5));
            sortModel.setClazzname(date.get(i).get(7));
            String pinyin = characterParser.getSelling(date.get(i).get(3));  
            // substring(0, 1) needs at least one character in the pinyin.
            String sortString = pinyin.substring(0, 1).toUpperCase();  
            if (sortString.matches("[A-Z]")) {  
                sortModel.setSortLetters(sortString.toUpperCase());  
            } else {  
                sortModel.setSortLetters("#");  
            }  
            mSortList.add(sortModel);  
        }  
        return mSortList;  
    }
	
	/**
	 * Keeps names that contain filterStr anywhere or whose pinyin starts with it, and both checks
	 * are case-sensitive. The result is sorted and pushed into the current adapter.
	 */
	private void filterData(String filterStr) {  
        List<SortModel> filterDateList = new ArrayList<SortModel>();    
        if (TextUtils.isEmpty(filterStr)) {  
            // An empty filter uses the same list object, so the sort below reorders SourceDateList
            // itself.
            filterDateList = SourceDateList;  
        } else {  
            filterDateList.clear();  
            for (SortModel sortModel : SourceDateList) {  
                String name = sortModel.getName();  
                if (name.indexOf(filterStr) != -1 || characterParser.getSelling(name).startsWith(filterStr)) {  
                    filterDateList.add(sortModel);  
                }  
            }  
        }  
        Collections.sort(filterDateList, pinyinComparator);  
        adapter.updateListView(filterDateList);  
    } 
	
	
	/**
	 * The request runs on a new thread with the session id attached. The unparsed reply goes to
	 * the handler as what 0, so parsing and list changes happen on the main thread.
	 */
	private void loadfriend()
	{
		new Thread() {
			public void run() 
			{
				String xml=myapp.geturlstring(myapp.getServerhost() + "sign/myfriends.action","JSESSIONID="+myapp.getSessionid());
				Message message = handler.obtainMessage();
				message.what = 0;
				message.obj=xml;
				handler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Starts a fresh FriendData. If the reply does not parse, a toast is shown and the list
	 * already on screen stays. Each child of root is cast to Element, so every child must be an
	 * element node.
	 */
	private void handler_0(Message msg)
	{
		FriendData=new ArrayList<ArrayList<String>>();
		String xml=(String)msg.obj;
		System.out.println(xml);
		Element root=myapp.getdomroot(xml);	//获取根节点
		if(root==null)
		{
			Toast.makeText(FriendActivity.this, "获取数据异常!", Toast.LENGTH_SHORT).show();
		}
		else
		{
			for(int i=0;i<root.getChildNodes().getLength();i++)
			{
				Node node=root.getChildNodes().item(i);
				ArrayList<String> row=new ArrayList<String>();
				row.add(((Element)node).getAttribute("unid"));
				// Each field contributes its text, in document order; an empty field gives "".
				for(int j=0;j<node.getChildNodes().getLength();j++){row.add(node.getChildNodes().item(j).getTextContent());}
				FriendData.add(row);
			}
			// A new adapter is set instead of updating the old one, so filterData afterwards works
			// on the new list.
			SourceDateList = filledData(FriendData);  
			Collections.sort(SourceDateList, pinyinComparator);  
	        adapter = new SortAdapter(FriendActivity.this, SourceDateList);  
	        friend_list.setAdapter(adapter);
		}
	}
	
	/**
	 * Handles the reply to add_friend. The list is reloaded whether or not the request succeeded.
	 */
	private void handler_1(String xml)
	{
		Element root=myapp.getdomroot(xml);	//获取根节点
		// The reply's status is read from the child named "status" under root's first child. Only
		// "1" counts as success, and a missing status or a reply that does not parse stays "" and
		// counts as failure.
		Node doc=root==null?null:root.getChildNodes().item(0);
		String status="";
		for(int i=0;doc!=null&&i<doc.getChildNodes().getLength();i++)
		{
			Node node=doc.getChildNodes().item(i);
			if(node.getNodeName().equals("status")){status=node.getTextContent();}
		}
		if(status.equals("1"))
		{
			Toast.makeText(FriendActivity.this, "申请提交成功!", Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(FriendActivity.this, "申请提交失败！", Toast.LENGTH_SHORT).show();
		}

		loadfriend();
	}
	
	/**
	 * Reads the reply to agree_friend the same way as handler_1, then reloads the list.
	 */
	private void handler_2(String xml)
	{
		Element root=myapp.getdomroot(xml);	//获取根节点
		Node doc=root==null?null:root.getChildNodes().item(0);
		String status="";
		for(int i=0;doc!=null&&i<doc.getChildNodes().getLength();i++)
		{
			Node node=doc.getChildNodes().item(i);
			if(node.getNodeName().equals("status")){status=node.getTextContent();}
		}
		if(status.equals("1"))
		{
			Toast.makeText(FriendActivity.this, "接受邀请成功!", Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(FriendActivity.this, "接受邀请失败！", Toast.LENGTH_SHORT).show();
		}

		loadfriend();
	}
	
	/**
	 * Reads the reply to delete_friend the same way as handler_1, then reloads the list.
	 */
	private void handler_3(String xml)
	{
		Element root=myapp.getdomroot(xml);	//获取根节点
		Node doc=root==null?null:root.getChildNodes().item(0);
		String status="";
		for(int i=0;doc!=null&&i<doc.getChildNodes().getLength();i++)
		{
			Node node=doc.getChildNodes().item(i);
			if(node.getNodeName().equals("status")){status=node.getTextContent();}
		}
		
		if(status.equals("1"))
		{
			Toast.makeText(FriendActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(FriendActivity.this, "删除失败！", Toast.LENGTH_SHORT).show();
		}

		loadfriend();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a scan started with request code 1 that ended with RESULT_OK is handled, and in
		// that case data is expected to be non-null.
		if(requestCode==1 && resultCode==RESULT_OK)
		{
			data.getStringExtra("CodeFormat");
			String CodeValue=data.getStringExtra("CodeValue");	
			byte[] CodeImg = data.getByteArrayExtra("CodeImg");
			BitmapFactory.decodeByteArray(CodeImg, 0, CodeImg.length);
			
			// The scanned text is sent as the touserid of a friend request.
			add_friend(CodeValue);
			
			System.out.println("-----------------------"); 
		}
	}
	
	/**
	 * 退出界面，停止处理消息
	 */
	@Override
	protected void onDestroy() 
	{
		// Set before the activity is torn down, so messages still queued are dropped by the
		// handler.
		isexit=true;
		super.onDestroy();
	}
	

	/**
	 * The friend id is put into the query string as given. The reply comes back as what 3.
	 */
	public void delete_friend(final String friend_id)
	{
		new Thread() {
			public void run() 
			{
				String xml=myapp.geturlstring(myapp.getServerhost() + "sign/removefriend.action?friendid="+friend_id,"JSESSIONID="+myapp.getSessionid());
				Message message = handler.obtainMessage();
				message.what = 3;
				message.obj=xml;
				handler.sendMessage(message);
			}
		}.start();
	}
	
	
	/**
	 * The friend id is put into the query string as given. The reply comes back as what 2.
	 */
	public void agree_friend(final String friend_id)
	{
		new Thread() {
			public void run() 
			{
				String xml=myapp.geturlstring(myapp.getServerhost() + "sign/agreefriend.action?friendid="+friend_id,"JSESSIONID="+myapp.getSessionid());
				Message message = handler.obtainMessage();
				message.what = 2;
				message.obj=xml;
				handler.sendMessage(message);
			}
		}.start();
	}

	
	/**
	 * The target user id is put into the query string as given. The reply comes back as what 1.
	 */
	public void add_friend(final String touser_id)
	{
		new Thread() {
			public void run() 
			{
				String xml=myapp.geturlstring(myapp.getServerhost() + "sign/addfriend.action?touserid="+touser_id,"JSESSIONID="+myapp.getSessionid());
				Message message = handler.obtainMessage();
				message.what = 1;
				message.obj=xml;
				handler.sendMessage(message);
			}
		}.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs every time this screen comes back to the front, not only on creation.
		myapp.setMainbottomShow(true);
	}



	/**
	 * Pull-to-refresh does the same fetch and parse as loadfriend and handler_0, but inside an
	 * AsyncTask.
	 */
	@Override
	public void onDownPullRefresh() 
	{
		// Fetching and parsing run off the main thread into the task's own lists, which are
		// handed over on the main thread.
		new AsyncTask<Void, Void, Void>() {
			ArrayList<ArrayList<String>> FriendData;
			// Starts from the current list, so if parsing fails onPostExecute puts the same list
			// back.
			List<SortModel> SourceDateList=FriendActivity.this.SourceDateList;
			@Override
			protected Void doInBackground(Void... params) {
				String xml=myapp.geturlstring(myapp.getServerhost() + "sign/myfriends.action","JSESSIONID="+myapp.getSessionid());
				// Created before parsing, so a failed fetch replaces the activity's raw rows with
				// an empty list.
				FriendData=new ArrayList<ArrayList<String>>();
				Element root=myapp.getdomroot(xml);	//获取根节点
				if(root==null)
				{
					// Toasts must be shown on the UI thread
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(FriendActivity.this, "获取数据异常!", Toast.LENGTH_SHORT).show();
						}
					});
				}
				else
				{
					for(int i=0;i<root.getChildNodes().getLength();i++)
					{
						Node node=root.getChildNodes().item(i);
						ArrayList<String> row=new ArrayList<String>();
						row.add(((Element)node).getAttribute("unid"));
						for(int j=0;j<node.getChildNodes().getLength();j++){row.add(node.getChildNodes().item(j).getTextContent());}
						FriendData.add(row);
					}
					SourceDateList = filledData(FriendData);  
					Collections.sort(SourceDateList, pinyinComparator);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) 
			{
				// Runs on the main thread after doInBackground. The header is hidden whether or
				// not the fetch worked.
				FriendActivity.this.FriendData=FriendData;
				FriendActivity.this.SourceDateList=SourceDateList;
				adapter = new SortAdapter(FriendActivity.this, SourceDateList);  
				friend_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				friend_list.hideHeaderView();
			}
		}.execute();  
	}

	@Override
	public void onLoadingMore() 
	{
		// There is no paging, so the task does no work and only hides the footer.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				friend_list.hideFooterView();
			}
		}.execute();  
	}
	
}
