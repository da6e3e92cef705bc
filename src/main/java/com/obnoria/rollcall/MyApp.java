/*
 * Holds the app-wide session and user state and the network helpers that every screen shares. On
 * start it reads the server host, domain and phone code from string resources. Whenever an
 * activity resumes more than twenty minutes after the last request that reached the server, it
 * reconnects. connect fetches reglink on a worker thread; the main-thread handler then decodes the
 * passkey and session id and posts userlogin, and the login reply fills the user fields. Requests
 * run on background threads and return results through the handler as message 0 or 1, so setters,
 * toasts and activity starts run on the main thread.
 */
package com.obnoria.rollcall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnoria.rollcall.todaysign.Encrypt809;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MyApp extends Application {
	//服务的IP、Port
	private String serverhost = "http://203.0.113.60:6225/rollcall/";
	/**
	 * Sent as the JSESSIONID cookie by the channel update and the login post; filled from the
	 * reglink reply.
	 */
	private String sessionid = "";
	private String domainid = "";
	private String phonecode="";
	/**
	 * Zero until a reglink reply carrying a passkey is decoded; it is then the key used to turn
	 * the phone code into the phonekey sent at login.
	 */
	private long passkey;
	//用户信息
	private String user_id = "";
	private String user_name = "";
	private String user_phone = "";
	private String user_sex = "";
	private String user_studentids = "";
	private String user_teacherids = "";
	private String user_campusid = "";      //用户所属校园
	private String user_names = "";
	/**
	 * Computed as server time minus phone time; for example, server 12:00:05 against phone
	 * 12:00:00 gives 5000.
	 */
	private long time_delayed = 0;  //服务器与手机时间差 毫秒
	//消息通知相关
    private String msg_channelId = "";
    private String msg_userId = "";
    private String msg_id = "";
    private TextView msg_view = null;
	/**
	 * The count shown on msg_view; zero hides the badge.
	 */
	private int msg_number = 0;
	//应用程序内通用数据及参数
	private LinearLayout linearlayout_mainbottom;
	/**
	 * When non-null, a successful login does not start MainActivity again.
	 */
	private Context mainContext;
	private ArrayList<ArrayList<String>> toSignData = new ArrayList<ArrayList<String>>();     //当前用户待签到的信息
	private ArrayList<ArrayList<String>> MessageData = new ArrayList<ArrayList<String>>(); //消息
	private String var_appversion; 
	private String var_appfile;
	private boolean mypic_ischange = false;  //用户的头像是否有改变过
	/**
	 * Time of the last request that reached the server; the resume callback compares against it to
	 * decide whether to reconnect.
	 */
	private Date lastdate;

	public String getPhonecode() {
		return phonecode;
	}

	public void setPhonecode(String phonecode) {
		this.phonecode = phonecode;
	}

	public String getDomainid() {
		return domainid;
	}

	public void setDomainid(String domainid) {
		this.domainid = domainid;
	}

	public String getServerhost() {
		return serverhost;
	}

	public void setServerhost(String serverhost) {
		this.serverhost = serverhost;
	}

	public String getSessionid() {
		return sessionid;
	}
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}
	public long getPasskey() {
		return passkey;
	}
	public void setPasskey(long passkey) {
		this.passkey = passkey;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getUser_campusid() {
		return user_campusid;
	}
	public void setUser_campusid(String user_campusid) {
		this.user_campusid = user_campusid;
	}
	public String getUser_name() {
		return user_name;
	}
	/**
	 * Name and channel id each trigger the channel upload once the other is non-empty, so the
	 * upload happens whichever of the two is set second.
	 */
	public void setUser_name(String user_name) {
		this.user_name = user_name;
		if(!msg_channelId.equals("")){
			upmsgchannel();
		}
	}
	public String getUser_phone() {
		return user_phone;
	}
	public void setUser_phone(String user_phone) {
		this.user_phone = user_phone;
	}
	public String getUser_sex() {
		return user_sex;
	}
	public void setUser_sex(String user_sex) {
		this.user_sex = user_sex;
	}
	public String getUser_studentids() {
		return user_studentids;
	}
	public void setUser_studentids(String user_studentids) {
		this.user_studentids = user_studentids;
	}
	public String getUser_teacherids() {
		return user_teacherids;
	}
	public void setUser_teacherids(String user_teacherids) {
		this.user_teacherids = user_teacherids;
	}
	public String getUser_names() {
		return user_names;
	}
	public void setUser_names(String user_names) {
		this.user_names = user_names;
	}
	
	public long getTime_delayed() {
		return time_delayed;
	}
	public void setTime_delayed(long time_delayed) {
		this.time_delayed = time_delayed;
	}
	
	public String getMsg_channelId() {
		return msg_channelId;
	}
	/**
	 * Pairs with setUser_name: uploads only once a user name is known.
	 */
	public void setMsg_channelId(String msg_channelId) {
		this.msg_channelId = msg_channelId;
		if(!user_name.equals("")){
			upmsgchannel();
		}
	}
	public String getMsg_userId() {
		return msg_userId;
	}
	public void setMsg_userId(String msg_userId) {
		this.msg_userId = msg_userId;
	}
	public String getMsg_id() {
		return msg_id;
	}
	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
	}
	
	public TextView getMsg_view() {
		return msg_view;
	}
	/**
	 * Applies the current count to the newly attached view at once, so a badge attached after
	 * messages arrived still shows them.
	 */
	public void setMsg_view(TextView msg_view) {
		this.msg_view = msg_view;
		if(msg_number==0){
			msg_view.setVisibility(android.view.View.GONE);
		}else{
			msg_view.setText(String.valueOf(msg_number));
			msg_view.setVisibility(android.view.View.VISIBLE);
		}
	}
	
	public int getMsg_number() {
		return msg_number;
	}
	/**
	 * Updates the badge only if a view has been attached; before that, only the count is kept for
	 * setMsg_view to apply later.
	 */
	public void setMsg_number(int msg_number) {
		this.msg_number = msg_number;
		System.out.println(msg_number);
		if(msg_view != null){
			if(msg_number==0){
				msg_view.setVisibility(android.view.View.GONE);
			}else{
				msg_view.setText(String.valueOf(msg_number));
				msg_view.setVisibility(android.view.View.VISIBLE);
			}
		}
	}
	public LinearLayout getLinearlayout_mainbottom() {
		return linearlayout_mainbottom;
	}
	public Context getMainContext() {
		return mainContext;
	}
	public void setMainContext(Context mainContext) {
		this.mainContext = mainContext;
	}
	public void setLinearlayout_mainbottom(
			LinearLayout linearlayout_mainbottom) {
		this.linearlayout_mainbottom = linearlayout_mainbottom;
	}
	/**
	 * Does nothing until a bottom bar has been registered.
	 */
	public void setMainbottomShow(boolean flag) {
		if(linearlayout_mainbottom != null){
			if(flag){
				linearlayout_mainbottom.setVisibility(android.view.View.VISIBLE);
			}
			else{
				linearlayout_mainbottom.setVisibility(android.view.View.GONE);
			}
		}
	}

	public ArrayList<ArrayList<String>> getToSignData() {
		return toSignData;
	}
	public void setToSignData(ArrayList<ArrayList<String>> toSignData) {
		this.toSignData = toSignData;
	}
	public ArrayList<ArrayList<String>> getMessageData() {
		return MessageData;
	}
	public void setMessageData(ArrayList<ArrayList<String>> messageData) {
		MessageData = messageData;
	}
	public String getVar_appversion() {
		return var_appversion;
	}
	public void setVar_appversion(String var_appversion) {
		this.var_appversion = var_appversion;
	}
	public String getVar_appfile() {
		return var_appfile;
	}
	public void setVar_appfile(String var_appfile) {
		this.var_appfile = var_appfile;
	}
	public boolean isMypic_ischange() {
		return mypic_ischange;
	}
	public void setMypic_ischange(boolean mypic_ischange) {
		this.mypic_ischange = mypic_ischange;
	}
	
	//---------------------------------------下列是系列的功能方法-------------------------------------------------------------
	public String geturlstring(String url,String cookie){
		String myString="";
		try{
			URL myURL=new URL(url);
			URLConnection ucon=myURL.openConnection();
			ucon.setConnectTimeout(10000);
			ucon.setReadTimeout(10000);
			if(!cookie.equals("")){
				ucon.setRequestProperty("Cookie", cookie);
			}
			InputStream is=ucon.getInputStream();
			BufferedInputStream bis=new BufferedInputStream(is);
			// Reads one byte at a time into a buffer that grows from 50 bytes.
			ByteArrayBuffer baf=new ByteArrayBuffer(50);
			int current=0;
			while((current=bis.read())!=-1){
				baf.append((byte)current);
			}
			myString=EncodingUtils.getString(baf.toByteArray(), "UTF-8");
			// Only a successful first attempt refreshes lastdate; the fallback never does.
			lastdate = new Date();
			return myString;				
		}catch(Exception e){
			e.printStackTrace();
			return geturlstringFallback(url, cookie);
		}
	}
	
	// 第一次请求失败后重试一次，始终带上Cookie，失败时返回空串
	private String geturlstringFallback(String url,String cookie){
		String myString = "";
		try{
			URL myURL=new URL(url);
			URLConnection ucon=myURL.openConnection();
			ucon.setConnectTimeout(10000);
			ucon.setReadTimeout(10000);
			ucon.setRequestProperty("Cookie", cookie);
			InputStream is=ucon.getInputStream();
			BufferedInputStream bis=new BufferedInputStream(is);
			ByteArrayBuffer baf=new ByteArrayBuffer(50);
			int current=0;
			while((current=bis.read())!=-1){
				baf.append((byte)current);
			}
			myString=EncodingUtils.getString(baf.toByteArray(), "UTF-8");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return myString;
	}
	
	/**
	 * Builds a form body from the map as key=value pairs joined by "&", each side URL-encoded, and
	 * POSTs it with the cookie. It returns the UTF-8 body on HTTP 200, "" on any other status, and
	 * "" on an exception.
	 */
	public String posturlstr(String url,String cookie,Map map){
		StringBuffer params = new StringBuffer();  
        for(Iterator iter = map.entrySet().iterator();iter.hasNext();){  
            Map.Entry element = (Map.Entry)iter.next();  
            params.append(urlencode((String)element.getKey()));  
            params.append("=");  
            params.append(urlencode((String)element.getValue()));  
            params.append("&");  
        }  
        if(params.length() > 0){  
            // Drops the trailing "&" left by the loop; an empty map sends an empty body.
            params = params.deleteCharAt(params.length() - 1);  
        } 
		try{
			String myString = "";
			URL myURL=new URL(url);
			HttpURLConnection ucon=(HttpURLConnection) myURL.openConnection();
			ucon.setConnectTimeout(10000);
			ucon.setReadTimeout(10000);
			ucon.setRequestMethod("POST");
			ucon.setUseCaches(false);
			ucon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
			// URLEncoder output is pure ASCII, so the character count equals the UTF-8 byte count
			// written below.
			ucon.setRequestProperty("Content-Length", String.valueOf(params.length()));
			ucon.setDoOutput(true);
			ucon.setRequestProperty("Cookie", cookie);
			ucon.connect();
			OutputStreamWriter out = new OutputStreamWriter(ucon.getOutputStream(), "UTF-8");  
            out.write(params.toString());  
            out.flush();  
            out.close();
            int code = ucon.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK){
            	InputStream is=ucon.getInputStream();
    			BufferedInputStream bis=new BufferedInputStream(is);
    			ByteArrayBuffer baf=new ByteArrayBuffer(50);
    			int current=0;
    			while((current=bis.read())!=-1){
    				baf.append((byte)current);
    			}
    			myString=EncodingUtils.getString(baf.toByteArray(), "UTF-8");
    			System.out.println("Success!");
            }else{
            	System.out.println("ERROR===" + code);
            }
			// Any answered request refreshes lastdate, even a non-200 one, since the server was
			// reached.
			lastdate = new Date();
			return myString;	
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Form-encodes as UTF-8, for example "a b&c" becomes "a+b%26c"; "" is returned if the charset
	 * were unsupported.
	 */
	public String urlencode(String data) {  
		String encoded = "";
		try {
			encoded = URLEncoder.encode(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return encoded;
	}
	
	/**
	 * Returns the root element of the XML text, or null if parsing fails (including for "").
	 */
	public Element getdomroot(String xmlstr){
		Element doc=null;
		// Removes CRLF between tags so no whitespace text node becomes item(0); the reply handlers
		// read the first child of the root by position.
		xmlstr=xmlstr.replace(">\r\n<", "><");
		try{
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
	        DocumentBuilder builder = factory.newDocumentBuilder();  
	        // getBytes uses the platform default charset.
	        ByteArrayInputStream is = new ByteArrayInputStream(xmlstr.getBytes());
	        Document document = builder.parse(is);
	        doc = document.getDocumentElement();
		}catch(Exception e){
			e.printStackTrace();
		}
		return doc;
	}
	
	/**
	 * Fire-and-forget: the reply is only printed, and the session cookie in use is whatever
	 * sessionid holds when the thread runs.
	 */
	private void upmsgchannel(){
		System.out.println("更新用户的channel");
        System.out.println(msg_channelId);
        System.out.println("----------------------------------------");
		new Thread(){
    		public void run(){
    			String xml=MyApp.this.geturlstring(MyApp.this.getServerhost()+"sign/updatechannelid.action?id="+msg_channelId, "JSESSIONID="+MyApp.this.getSessionid());
    			System.out.println(xml);
    		}
    	}.start();
	}
	 
	//字节数组转换成16进制字符串
    public String bytesToHexString(byte[] src){
    	 StringBuilder stringBuilder = new StringBuilder("");
         if (src == null || src.length <= 0) {
             return null;
         }
         for (int i = 0; i < src.length; i++) {
             int v = src[i] & 0xFF;
             String hv = Integer.toHexString(v);
             if (hv.length() < 2) {
                 // Pads single-digit values, so 10 gives "0a" rather than "a".
                 stringBuilder.append(0);
             }
             stringBuilder.append(hv);
         }
         return stringBuilder.toString() ;
    }
    
    //16进制字符串转换字节数组 
    public byte[] hexStringToBytes(String hexString) {
    	if (hexString == null || hexString.equals("")) {
    		return null;
    	} 
    	hexString = hexString.toUpperCase();
    	int length = hexString.length() / 2;
    	char[] hexChars = hexString.toCharArray();
    	byte[] d = new byte[length];
    	for (int i = 0; i < length; i++) {
    		int pos = i * 2;
    		d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
    	}
    	return d;
    }
    private byte charToByte(char c) {
    	// The index in the digit table is the nibble value; uppercasing the input beforehand lets
    	// lowercase hex match.
    	return (byte) "0123456789ABCDEF".indexOf(c);
    }
    
    @SuppressLint("SimpleDateFormat")
	public Calendar strtocalendardate(String str){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = null;
		try {
			Date date = sdf.parse(str);
			calendar = Calendar.getInstance();
			calendar.setTime(date);
		} catch (Exception e) {
		}
    	return calendar;
    }
    @SuppressLint("SimpleDateFormat")
	public Calendar strtocalendartime(String str){
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    	Calendar calendar = null;
    	try {
			Date date = sdf.parse(str);
			calendar = Calendar.getInstance();
			calendar.setTime(date);
		} catch (Exception e) {
		}
    	return calendar;
    }
    
    /**
     * POSTs the string as the single form field "html" and returns the raw response bytes on HTTP
     * 200, or null on another status or any exception.
     */
    public byte[] getHtml2Image1(String imgurl,String str,String cookie) throws Exception{
    	StringBuffer params = new StringBuffer();
        params.append("html");  
        params.append("=");  
        params.append(urlencode(str));
		try{
			URL myURL=new URL(imgurl);
			HttpURLConnection ucon=(HttpURLConnection) myURL.openConnection();
			ucon.setConnectTimeout(10000);
			ucon.setReadTimeout(10000);
			ucon.setRequestMethod("POST");
			ucon.setUseCaches(false);
			ucon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
			ucon.setRequestProperty("Content-Length", String.valueOf(params.length()));
			ucon.setDoOutput(true);
			ucon.setRequestProperty("Cookie", cookie);
			ucon.connect();
			OutputStreamWriter out = new OutputStreamWriter(ucon.getOutputStream(), "UTF-8");  
            out.write(params.toString());  
            out.flush();  
            out.close();
            int code = ucon.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK){
            	InputStream is=ucon.getInputStream();
    			BufferedInputStream bis=new BufferedInputStream(is);
    			ByteArrayBuffer baf=new ByteArrayBuffer(50);
    			int current=0;
    			while((current=bis.read())!=-1){
    				baf.append((byte)current);
    			}
    			return baf.toByteArray();
            }else{
            	System.out.println("ERROR===" + code);
            	return null;
            }
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * GET with the cookie and a 10-second connect timeout; returns the body bytes on HTTP 200,
     * otherwise null.
     */
    public byte[] getImage(String imgurl,String cookie) throws Exception
    {
    	URL url = new URL(imgurl);  
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
        conn.setRequestProperty("Cookie", cookie);
        conn.setConnectTimeout(10*1000);  
        conn.setRequestMethod("GET");  
        InputStream inStream = conn.getInputStream();  
        if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){  
            return readStream(inStream);  
        }  
        return null;  
    }
    
    /**
     * Copies in 1024-byte chunks until end of stream, then closes the given input stream as well,
     * so callers must not reuse it.
     */
    public byte[] readStream(InputStream inStream) throws Exception{  
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
        byte[] buffer = new byte[1024];  
        int len = -1;  
        while( (len=inStream.read(buffer)) != -1){  
            outStream.write(buffer, 0, len);  
        }  
        outStream.close();  
        inStream.close();  
        return outStream.toByteArray();  
    }  
    
    /**
     * Returns a case-insensitive matcher of the pattern over content, or null when no pattern is
     * given, which callers must check.
     */
    public Matcher doFilterMatcher(String content,String funFilter) {
		Matcher matcher = null;
		//取得过滤的函数规则
		if (funFilter != null) {
			Pattern pattern = Pattern.compile(funFilter, Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(content);
		}
		else{
			System.out.println("警告:您设置的过滤器为空doFilterMatcher,系统自动跳过...");
		}
		return matcher;
	}
    
    @Override
    public void onCreate() {
	    super.onCreate();
	    // Starting the clock here keeps a resume within twenty minutes of launch from
	    // reconnecting.
	    lastdate=new Date();
	    // Resource values overwrite the field defaults, so the host comes from resources.
	    serverhost=getString(MResource.getIdByName(this, "string", "serverhost"));
	    domainid=getString(MResource.getIdByName(this, "string", "domainid"));
	    phonecode=getString(MResource.getIdByName(this, "string", "phonecode"));
	    // 注册监听activity生命周期的回调
	    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
	        public void onActivityDestroyed(Activity arg0) {
	        	
	        }
	        
	        public void onActivityCreated(Activity arg0, Bundle arg1) {
	        	
	        }
	
	        public void onActivityPaused(Activity arg0) {

	        }
	
	        // 距上次成功请求超过20分钟时，重新连接服务器并登录
	        public void onActivityResumed(Activity arg0) {
	        	Date curdate=new Date();
	        	// 1200000 ms is 20 × 60 × 1000. For example, a last request at 10:00 and a resume
	        	// at 10:21 differ by 1,260,000 ms, so a reconnect starts.
	        	if((curdate.getTime()-lastdate.getTime())>1200000){
	        		connect();
	        	}
	        }
	
	        public void onActivityStarted(Activity arg0) {
	
	        }
	
	        public void onActivityStopped(Activity arg0) {
	
	        }
	
			@Override
			public void onActivitySaveInstanceState(Activity arg0,
					Bundle arg1) {
				
			}
	     });
    }
    
    // 连接服务器：reglink取得passkey和session，再由handleRegLinkReply提交userlogin
    public void connect(){
		new Thread(){
    		public void run(){
    			String xml=geturlstring(getServerhost()+"sign/reglink.action?domain="+getDomainid(), "");
    			Message msg = handler.obtainMessage();  
    			msg.what = 0;  
    			msg.obj = xml;  
    			handler.sendMessage(msg);
    		}
    	}.start();
    }

    /**
     * Filled on the main thread in handleRegLinkReply and read by the login thread in posturlstr.
     */
    private Map map = new HashMap();

    /**
     * Runs on the main thread. It reads passkey and sessionid from the children of the root's
     * first child, then derives the phonekey and posts userlogin with the new session cookie. The
     * login reply returns as message 1.
     */
    private void handleRegLinkReply(Message msg){
		String xmlstr = (String)msg.obj;
		Element root = getdomroot(xmlstr);
		// no reply that parses: the connection failed, so no login is posted
		if(root == null){
			Toast.makeText(this, " 系统重新连接失败! ", Toast.LENGTH_LONG).show();
			return;
		}
		Node doc = root.getChildNodes().item(0);
		Node child;
		for(int i=0;i<doc.getChildNodes().getLength();i++){
			child = doc.getChildNodes().item(i);
			if(child.getNodeName().equals("passkey")){
				String passkeyHex = child.getTextContent();
				try{
					// The hex text is turned into bytes and passed to Encrypt809.decryption with
					// fixed arguments; the resulting text is parsed as a decimal long.
					Encrypt809 encrypt=new Encrypt809(10000000,20000000,30000000);  
					byte[] passk =  encrypt.decryption(9527, this.hexStringToBytes(passkeyHex));
					long pklong = Long.parseLong(new String(passk,"UTF-8"));
					this.setPasskey(pklong);
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
			}else if(child.getNodeName().equals("sessionid")){
				this.setSessionid(child.getTextContent());
			}
		}
		
		// This step relies on the loop above having set the passkey; if the reply had no passkey
		// element, the previous value, initially 0, is used.
		Encrypt809 encrypt;
		try{
			encrypt = new Encrypt809(10000000,20000000,30000000);
			byte[] pstr = encrypt.decryption(this.getPasskey(), this.getPhonecode().getBytes("UTF-8"));
			// The transformed phone code is sent as lowercase hex via bytesToHexString.
			String phonekey = bytesToHexString(pstr);
			map.clear();
	    	map.put("phonekey", phonekey);
	    	//登陆反馈
	    	new Thread() {
  				public void run() {
  					String result=posturlstr(getServerhost()+"sign/userlogin.action", "JSESSIONID="+getSessionid(), map);
  					Message msg = handler.obtainMessage();  
	    			msg.what = 1;  
	    			msg.obj = result;  
	    			handler.sendMessage(msg);
  				}
  			}.start();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
    }
	
    /**
     * Runs on the main thread. It copies the user fields from the children of the root's first
     * child, and only status "1" counts as success; a missing status or a reply that fails to
     * parse stays "0".
     */
    private void handleLoginReply(Message msg){
    	String xmlstr = (String)msg.obj;
    	Element root = getdomroot(xmlstr);
		// a reply that does not parse leaves status 0, a failed login
		Node doc = root == null ? null : root.getChildNodes().item(0);
		Node child;
		String status = "0";
		for(int i=0;doc != null && i<doc.getChildNodes().getLength();i++){
			child = doc.getChildNodes().item(i);
			if(child.getNodeName().equals("status")){
				status = child.getTextContent();
			}else if(child.getNodeName().equals("id")){
				this.setUser_id(child.getTextContent());
			}else if(child.getNodeName().equals("name")){
				// Through setUser_name, this can also start the channel upload if a channel id is
				// already known.
				this.setUser_name(child.getTextContent());
			}else if(child.getNodeName().equals("phone")){
				this.setUser_phone(child.getTextContent());
			}else if(child.getNodeName().equals("sex")){
				this.setUser_sex(child.getTextContent());
			}else if(child.getNodeName().equals("studentids")){
				this.setUser_studentids(child.getTextContent());
			}else if(child.getNodeName().equals("teacherids")){
				this.setUser_teacherids(child.getTextContent());
			}else if(child.getNodeName().equals("campusid")){
				this.setUser_campusid(child.getTextContent());
			}else if(child.getNodeName().equals("datetime")){
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = sdf.parse(child.getTextContent());
					Date date1 = new Date();
					// Stores server minus phone time; a server time of 08:00:10 read at phone time
					// 08:00:00 stores 10000.
					long datedelay = date.getTime() - date1.getTime();
					this.setTime_delayed(datedelay);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		if(status.equals("1")){
			System.out.println("我登录成功了！");
			if(getMainContext()==null){
				// Starting an activity from the Application context requires
				// FLAG_ACTIVITY_NEW_TASK; it is started only when no main screen has registered
				// itself.
				startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
		else{
			System.out.println("登录失败！");
			Toast.makeText(this, " 系统重新连接失败! ", Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Created during Application construction on the main thread, so messages are handled there: 0
     * carries the reglink reply and 1 carries the login reply.
     */
    private Handler handler = new Handler() {  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            if(msg.what == 0){
            	handleRegLinkReply(msg);
            }else if(msg.what == 1){
            	handleLoginReply(msg);
            }
        }  
    };
}
