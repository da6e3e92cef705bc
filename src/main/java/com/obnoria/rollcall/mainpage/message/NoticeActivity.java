package com.obnoria.rollcall.mainpage.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoria.rollcall.MResource;
import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.xview.ShowimageActivity;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NoticeActivity extends Activity {
	private MyApp myapp;
	private boolean isexit=false;
	private String docid="",msgid="";
	private TextView notice_subject,notice_pubtime,notice_content,notice_pubdept;
	private Vector<String> v_table;
	private Handler handler=new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(!isexit){
				if(msg.what==0){
					handler_0((String)msg.obj);
				}
				if(msg.what==3){
					handler_do_3((Spanned)msg.obj);
				}
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(),"layout", "notice"));	
		myapp=(MyApp)getApplication();	
		Bundle extras= getIntent().getExtras();
		docid=(String)extras.get("id");
		msgid=(String)extras.get("msgid");
		
		ImageView btn_return=(ImageView)findViewById(R.id.notice_return);
		btn_return.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("docid", docid);
				setResult(RESULT_OK, intent);
				NoticeActivity.this.finish();
			}					
		});
		notice_subject=(TextView)findViewById(R.id.notice_subject);
		notice_pubtime=(TextView)findViewById(R.id.notice_pubtime);
		notice_content=(TextView)findViewById(R.id.notice_content);
		notice_pubdept=(TextView)findViewById(R.id.notice_pubdept);
		
		v_table=new Vector<String>();
		
		//////////////线程
		new Thread(){
			public void run(){
				String xml=myapp.geturlstring(myapp.getServerhost()+"sign/opennotice.action?id="+docid+"&msgid="+msgid,"JSESSIONID="+myapp.getSessionid());
				Message message = handler.obtainMessage();
				message.what = 0;
				message.obj=xml;
				handler.sendMessage(message);
			}
		}.start();
		
	}
	@Override
	protected void onDestroy() {
		isexit=true;  //回收HANDLER机制
		super.onDestroy();
	}
	private String content;
	private void handler_0(String xmlstr) {
		Element root=myapp.getdomroot(xmlstr);
		// no notice came back
		if(root==null){
			return;
		}
		Node doc=root.getChildNodes().item(0);
		Node items=doc.getChildNodes().item(0);
		//每项
		for(int i=0;i<items.getChildNodes().getLength();i++)
		{
			Node item=items.getChildNodes().item(i);
			String na=item.getChildNodes().item(0).getTextContent();
			String va=item.getChildNodes().item(2).getTextContent();
			if(na.equals("subject"))
			{
				notice_subject.setText(va);
			}else if(na.equals("cdeptna")){
				notice_pubdept.setText(va);
			}else if(na.equals("publishdate"))
			{
				notice_pubtime.setText(va);
			}else if(na.equals("content"))
			{
				content=va;
			}
		}
		////////////html的线程
		new contentThread(content).start();
	}
	public class contentThread extends Thread{
		private String va;
		public contentThread(String va){
			this.va=va.replace("><img", ">&nbsp;<img");
		}
		public void run(){
			Html.ImageGetter imgGetter = new Html.ImageGetter() {
			    @Override
			    public Drawable getDrawable(String source) {
			    	Drawable drawable = null;
			        byte[] imagebyte;
			        // every image keeps its place in the lists, loaded or not, so a tap finds its own
			        int index=v_imageurl.size();
			        v_imagebyte.add(null);
			        v_imageurl.add(source);
			        try{
			        	if(source.substring(0, 9).equals("/smartoa/")){
				        	source=myapp.getServerhost()+source.substring(9, source.length());
				        	imagebyte=myapp.getImage(source,"JSESSIONID="+myapp.getSessionid());
				        }else if(source.substring(0, 9).equals("!!table!!"))
				        {	
				        	int i0=Integer.parseInt(source.substring(10,source.length()));
				        	String t0=v_table.get(i0);	        	
				        	imagebyte=myapp.getHtml2Image1(myapp.getServerhost()+"res/gethtmlpng.action",t0,"JSESSIONID="+myapp.getSessionid());
				        	source="!!table!!"+t0;
				        }else{
				        	imagebyte=myapp.getImage(source,"JSESSIONID="+myapp.getSessionid());
				        }

				        if(!isexit){		        
					        v_imagebyte.set(index,imagebyte);
					        v_imageurl.set(index,source);   //点击后传给图片查看页
					        BitmapFactory.Options opts = new BitmapFactory.Options();
					        opts.inSampleSize = 4;
							Bitmap bitmap = BitmapFactory.decodeByteArray(imagebyte, 0, imagebyte.length,opts);
							drawable = new BitmapDrawable(bitmap);
					        drawable.setBounds( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
				        }
			        }catch (Exception e) {
						e.printStackTrace();
			        }
			        return  drawable;
			    }
			};
			
			StringBuffer va0=new StringBuffer();
			
			Matcher matcher=myapp.doFilterMatcher(va,"<TABLE((.|\n)*?)</TABLE>");
			while(matcher.find()){			
				String table0="<TABLE"+matcher.group(1)+"</TABLE>";
				v_table.add(table0);
				matcher.appendReplacement(va0, "<img src=\"!!table!!:"+String.valueOf(v_table.size()-1)+"\">");
			}
			matcher.appendTail(va0);

			Spanned htmtext = Html.fromHtml(va0.toString(), imgGetter, null);//用handler来display  

			Message message = handler.obtainMessage();
			message.what = 3;
			message.obj=htmtext;
			handler.sendMessage(message);
		}  
	 } 
	private void handler_do_3(Spanned htmtext){
		notice_content.setText(htmtext);
		notice_content.setMovementMethod( LinkMovementMethod.getInstance());
		//对CONTENT进行染色
		Spannable spans = (Spannable) notice_content.getText();//得到content的text
		String spansstr=spans.toString();
		
		int index0=0;
		int start0=spansstr.indexOf("\uFFFC", 0);//如果没有找到就等于-1
		while(start0>-1)
		{
			//超链接
			spans.setSpan(typeClick(String.valueOf(index0)), start0, start0+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			index0++;
			start0=spansstr.indexOf("\uFFFC", start0+1);
		}
	}
	public ClickableSpan typeClick(final String index0)	
	{
		ClickableSpan clickableSpan=new ClickableSpan(){//此处定义click事件
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent();
				intent.putExtra("index", index0);
				intent.putExtra("imgbyte", v_imagebyte.get(Integer.parseInt(index0)));
				intent.putExtra("imgurl", v_imageurl.get(Integer.parseInt(index0)));
				intent.setClass(NoticeActivity.this, ShowimageActivity.class);
				startActivity(intent);
			}
	    };
		return clickableSpan;
	}
	public ArrayList<byte[]> v_imagebyte=new ArrayList<byte[]>();
	public ArrayList<String> v_imageurl=new ArrayList<String>();
}
