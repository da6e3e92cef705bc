/*
 * Lets the user reserve a self-study classroom for a campus and time slot, and invite friends to
 * it. onCreate starts two background fetches, for campuses and friends. Each fetch thread calls
 * the MyApp request helpers with the session cookie and posts the reply string to the handler,
 * using a what code from 0 to 4. The handler then runs the matching on…Loaded method on the thread
 * that owns it. The steps run in a chain: picking a campus loads its time slots, picking a slot
 * loads its classrooms, and picking a classroom sets sel_courseid. The reserve button posts that
 * course id with the checked friends' ids and, on status "1", opens TosignActivity.
 */
package com.obnoria.rollcall.reserve;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnoria.rollcall.MResource;
import com.obnoria.rollcall.MyApp;
import com.obnoria.rollcall.R;
import com.obnoria.rollcall.todaysign.TosignActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReserveActivity extends Activity {
    /**
     * Set in onDestroy. While true, the handler drops every reply, so a fetch that finishes after
     * the screen closes never touches its views.
     */
    private boolean isexit = false;
    private Spinner spinner_campus;
    private Spinner spinner_time;
    private Spinner spinner_clazzroom;
    private ArrayAdapter<String> adapter_clazzroom;
    private ArrayAdapter<String> adapter_time;
    private ListView friend_list;
    private MyApp myapp;
    private FriendListAdapter friendAdapter = null;
    /**
     * Each row holds the friend's unid attribute at index 0, then the text of each child element
     * in order, so child k sits at index k+1.
     */
    private ArrayList<ArrayList<String>> FriendData = new ArrayList<>();
    /**
     * Each row holds the campus unid at 0, then the first text of each child element. Index 1 is
     * the name shown in the spinner.
     */
    private ArrayList<ArrayList<String>> CampusData = new ArrayList<>();
    /**
     * Kept in the same order as the time spinner's items, so a spinner position indexes straight
     * into this list.
     */
    private ArrayList<String> TimesData = new ArrayList<>();
    /**
     * Each row holds the course unid at 0, then each child's first text. Indexes 1, 5 and 6 build
     * the classroom label.
     */
    private ArrayList<ArrayList<String>> CourseData = new ArrayList<>();
    /**
     * Spinner position of the chosen classroom, or -1 when no classroom is chosen.
     */
    private int selclazzroom=-1;
    private String friend_date="";
    /**
     * Empty means no classroom is chosen. Reloading times or courses clears it, so the reserve
     * button refuses until the user picks again.
     */
    private String sel_courseid="";
    /**
     * Set when a campus is chosen and read by loadcourse for its campusid query value.
     */
    private String sel_campusid="";
    /**
     * Created in a field initializer without an explicit Looper, so it is bound to the looper of
     * the thread that builds the activity. Replies from the worker threads are handled there,
     * where views may be touched. Codes: 0 friends, 1 campuses, 2 times, 3 courses, 4 reservation
     * result.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isexit) {
                if (msg.what == 0)
                    onFriendsLoaded(msg);
                else if (msg.what == 1)
                    onCampusLoaded((String) msg.obj);
                else if (msg.what == 2)
                    onTimesLoaded((String) msg.obj);
                else if (msg.what == 3)
                    onCoursesLoaded((String) msg.obj);
                else if (msg.what == 4)
                    onReserveResult((String) msg.obj);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView; calling it later
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reserve);


        myapp = (MyApp) this.getApplication();

        TextView btn_reserver = (TextView) findViewById(R.id.reserve_reserve);
        btn_reserver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The reserve request needs a course id, so nothing is sent until a classroom has
                // set sel_courseid.
                if(sel_courseid.equals("")){
                    Toast.makeText(ReserveActivity.this," 请选择自习教室 ",Toast.LENGTH_SHORT).show();
                }else {
                    toreserve();
                }
            }
        });
        // 把所有的控件获取对象
        spinner_campus = (Spinner) findViewById(R.id.spinner_campus);
        spinner_time = (Spinner) findViewById(R.id.spinner_time);
        spinner_clazzroom = (Spinner) findViewById(R.id.spinner_clazzroom);
        friend_list =(ListView) findViewById(R.id.friend_list);
        // The adapter's own item list stays empty. Its count and rows come from FriendData, so
        // reloading that field and notifying is enough to refresh the list.
        friendAdapter = new FriendListAdapter(this, R.layout.reserve_friendlist);
        friend_list.setAdapter(friendAdapter);
        friend_list.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        friend_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Both fetches run at once and their replies may arrive in either order. Each reply only
        // touches its own views and data.
        loadcampus();
        loadfriend();

    }
    /**
     * Runs the network post off the UI thread. The course id and friend ids are read when the
     * thread runs, not when the button is tapped.
     */
    private void toreserve() {
        new Thread() {
            public void run() {
                // each request has its own map, so a second tap's thread cannot change it
                Map map = new HashMap();
                map.put("courseid", sel_courseid);
                // Comma-terminated list of checked friend unids, for example "12,15,", or "" when
                // nobody is checked.
                map.put("friendids", friendAdapter.getSelectid());
                String xml=myapp.posturlstr(myapp.getServerhost()+ "sign/reservefriends.action",
                        "JSESSIONID=" + myapp.getSessionid(),
                        map);
                Message message=handler.obtainMessage();
                message.what=4;
                message.obj=xml;

                handler.sendMessage(message);
            }
        }.start();
    }
    /**
     * Queries with sel_campusid from the field, not with a parameter. The slot string goes into
     * the URL as it stands, for example time=13:30-15:00.
     */
    private void loadcourse(final String times){
        new Thread() {
            public void run() {

                String xml=myapp.geturlstring(
                        myapp.getServerhost() + "sign/selfstudylist.action?campusid="+sel_campusid+"&time="+times,
                        "JSESSIONID=" + myapp.getSessionid());
                Message message=handler.obtainMessage();
                message.what=3;
                message.obj=xml;

                handler.sendMessage(message);
            }
        }.start();
    }
    /**
     * Fetches the time-slot text for one campus. Code 2 routes the reply to onTimesLoaded.
     */
    private void loadtimes(final String campusid){
        new Thread() {
            public void run() {

                String xml=myapp.geturlstring(
                        myapp.getServerhost() + "sign/getcoursetime.action?id="+campusid,
                        "JSESSIONID=" + myapp.getSessionid());
                Message message=handler.obtainMessage();
                message.what=2;
                message.obj=xml;

                handler.sendMessage(message);
            }
        }.start();
    }
    /**
     * Fetches the campus list. Code 1 routes the reply to onCampusLoaded.
     */
    private void loadcampus(){
        new Thread() {
            public void run() {

                String xml=myapp.geturlstring(
                        myapp.getServerhost() + "sign/listcampus.action",
                        "JSESSIONID=" + myapp.getSessionid());
                Message message=handler.obtainMessage();
                message.what=1;
                message.obj=xml;

                handler.sendMessage(message);
            }
        }.start();
    }
    /**
     * Fetches the friend list. Code 0 routes the reply to onFriendsLoaded.
     */
    private void loadfriend(){
        new Thread() {
            public void run() {

                String xml=myapp.geturlstring(
                        myapp.getServerhost() + "sign/myfriends.action",
                        "JSESSIONID=" + myapp.getSessionid());
                Message message=handler.obtainMessage();
                message.what=0;
                message.obj=xml;

                handler.sendMessage(message);
            }
        }.start();
    }
    private void onFriendsLoaded(Message msg){
        // A new list replaces the old one instead of being cleared. getCount and getView read the
        // field each time, so they see the new list.
        FriendData = new ArrayList<ArrayList<String>>();

        String xml =(String) msg.obj;
        Element root = myapp.getdomroot(xml);
        // A reply that does not parse lists no friends.
        for (int i = 0; root != null && i < root.getChildNodes().getLength(); i++) {
            Node node = root.getChildNodes().item(i);
            // Only friends whose fifth child (row index 5) reads "3" are listed. Each element must
            // have at least five children; an empty one reads "".
            if (node.getChildNodes().item(4).getTextContent().equals("3")){//只列出状态为 3 的好友
                ArrayList<String> row = new ArrayList();
                row.add(((Element) node).getAttribute("unid"));
                for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                    row.add(node.getChildNodes().item(j).getTextContent());
                }
                FriendData.add(row);
            }
        }
        friendAdapter.notifyDataSetChanged();
    }
    private void onCampusLoaded(String xml){

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        CampusData=new ArrayList<ArrayList<String>>();
        // Stays 0 when no campus unid matches the user's campus, so the first campus is selected.
        int selectindex=0;

        Element root = myapp.getdomroot(xml);
        // A reply that does not parse leaves the campus spinner empty.
        for (int i = 0; root != null && i < root.getChildNodes().getLength(); i++) {
            Node node = root.getChildNodes().item(i);

            ArrayList<String> row = new ArrayList<String>();
            row.add(((Element) node).getAttribute("unid"));
            for (int j=0;j<node.getChildNodes().getLength();j++){
                row.add(node.getChildNodes().item(j).getChildNodes().item(0).getTextContent());
            }
            // Preselects the user's own campus. For example, if it is the third element, i is 2
            // and the spinner opens on it.
            if (row.get(0).equals(myapp.getUser_campusid()))
                selectindex=i;
            adapter.add(row.get(1));

            CampusData.add(row);
        }
        spinner_campus.setAdapter(adapter);
        spinner_campus.setSelection(selectindex);

//        添加Spinner事件监听
        spinner_campus.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                sel_campusid=CampusData.get(position).get(0);
                loadtimes(CampusData.get(position).get(0));
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                Toast.makeText(ReserveActivity.this," 没选中 ",Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Replaces the time and classroom spinners with empty adapters and clears sel_courseid first.
     * A classroom from the previous campus therefore cannot be reserved.
     */
    private void onTimesLoaded(String xml){

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_time.setAdapter(adapter);
        spinner_time.setSelection(-1);

        adapter_clazzroom = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter_clazzroom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_clazzroom.setAdapter(adapter_clazzroom);
        spinner_clazzroom.setSelection(-1);

        sel_courseid="";
        TimesData=new ArrayList<String>();

        // Removing line breaks keeps them from clinging to the last slot's end time, which would
        // spoil the string comparison below.
        xml=xml.replace("\r","").replace("\n","");
        System.out.println(xml);
        // The reply is groups split by "|", and each group is slots split by ";". A slot that does
        // not look like "start-end", as in an empty reply, is skipped.
        String[] groups=xml.split("\\|");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        // Shifts the device clock by myapp.getTime_delayed() milliseconds before the time of day
        // is taken.
        date = new Date(date.getTime() + myapp.getTime_delayed());
        // Characters 11 to 15 of "yyyy-MM-dd HH:mm:ss" are "HH:mm", for example "14:05".
        String cur_time=df.format(date).substring(11, 16);

        for (int i = 0; i < groups .length; i++) {
            String[] slots=groups[i].split(";");

            for (int j=0;j<slots.length;j++){
                // Keeps only slots whose end time is still ahead. Both values are zero-padded
                // HH:mm, so string order matches time order. At 14:05, "13:30-15:00" is kept
                // because "15:00" sorts after "14:05", while "08:00-09:40" is dropped.
                if (slots[j].contains("-") && slots[j].split("-")[1].compareTo(cur_time)>0){
                    adapter.add(slots[j]);
                    TimesData.add(slots[j]);
                }
            }
        }
        spinner_time.setAdapter(adapter);

//        添加Spinner事件监听
        spinner_time.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Each new slot choice starts a new classroom fetch for the chosen campus.
                loadcourse(TimesData.get(position));
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                Toast.makeText(ReserveActivity.this," 没选中 ",Toast.LENGTH_LONG).show();
            }
        });
    }
    private void onCoursesLoaded(String xml){
        // Cleared again, so the button waits for a classroom from this new list.
        sel_courseid="";

        adapter_clazzroom = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter_clazzroom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_clazzroom.setAdapter(adapter_time);
        spinner_clazzroom.setSelection(-1);

        CourseData=new ArrayList<ArrayList<String>>();
        selclazzroom=-1;
         Element root = myapp.getdomroot(xml);
        // An empty or unparsable reply shows a toast and leaves the classroom spinner without a
        // listener.
        if(root==null)
            Toast.makeText(this,"没有可预订教室！",Toast.LENGTH_SHORT).show();
        else {

            for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                Node node = root.getChildNodes().item(i);

                ArrayList<String> row = new ArrayList<String>();
                row.add(((Element) node).getAttribute("unid"));
                int j;
                for (j = 0; j < node.getChildNodes().getLength(); j++) {
                    row.add(node.getChildNodes().item(j).getChildNodes().item(0).getTextContent());
                }

                boolean isNew = true;
                // Scans the existing labels for one equal to this row's name. Setting j to the
                // count ends the scan at the first match.
                for (j = 0; j < adapter_clazzroom.getCount(); j++) {
                    if (row.get(1).equals(adapter_clazzroom.getItem(j))) {
                        isNew = false;
                        j = adapter_clazzroom.getCount();
                    }
                }
                // The label is the name followed by the row's index 6 and index 5 values, for
                // example "A101[12/40]".
                if (isNew)
                    adapter_clazzroom.add(row.get(1) + "[" + row.get(6)+"/"+row.get(5) + "]");
                // Every row goes into CourseData, whether or not a label was added. The classroom
                // listener maps a spinner position straight to the CourseData row at that index.
                CourseData.add(row);
            }
            spinner_clazzroom.setAdapter(adapter_clazzroom);

//        添加Spinner事件监听
            spinner_clazzroom.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // The row's unid becomes the course id that toreserve sends.
                    selclazzroom = position;
                    sel_courseid=CourseData.get(position).get(0);
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                    Toast.makeText(ReserveActivity.this, " 没选中 ", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Reads the first child of the root and picks out its "status" and "tosignid" children. Only
     * status "1" counts as success; a missing status or an empty or unparsable reply leaves ""
     * and shows failure.
     */
    private void onReserveResult(String xml){
        Element root = myapp.getdomroot(xml);
        Node doc = root == null ? null : root.getChildNodes().item(0);
        String status="";
        String tosignid="";
        for (int i = 0; doc != null && i < doc.getChildNodes().getLength(); i++) {
            Node node= doc.getChildNodes().item(i);
            if (node.getNodeName().equals("status"))
                status=node.getTextContent();
            if (node.getNodeName().equals("tosignid"))
                tosignid=node.getTextContent();
        }
        // On success, TosignActivity receives the returned tosignid together with a "receive"
        // extra of "1".
        if (status.equals("1")) {
            Toast.makeText(this, "预订成功!", Toast.LENGTH_SHORT).show();
            Intent intent=new Intent();
            intent.setClass(this,TosignActivity.class);
            intent.putExtra("tosignid",tosignid);
            intent.putExtra("receive","1");
            startActivity(intent);
        }else
            Toast.makeText(this, "预订失败！", Toast.LENGTH_SHORT).show();
    }
    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so that any message still queued for the handler finds the
        // flag already raised.
        isexit = true;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        myapp.setMainbottomShow(true);
    }
    /**
     * List rows for FriendData with one checkbox each. Checks are kept in isSelected, keyed by
     * friend unid rather than by position, so they stay attached to the same friend when the list
     * reloads or scrolls.
     */
    public class FriendListAdapter extends ArrayAdapter<Object> {
        int mTextViewResourceID = 0;
        private Context mContext;
        private HashMap<String, Boolean> isSelected;

        public FriendListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mTextViewResourceID = textViewResourceId;
            mContext = context;
            isSelected = new HashMap<String, Boolean>();
        }

        public int getCount() {
            return FriendData.size();
        }

        /**
         * Rows may be recycled, so every visible field, the background and the checkbox state are
         * reset on each call.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ArrayList<String> data = FriendData.get(position);
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(mTextViewResourceID, null);
            }
            // set on every call, as a recycled row may come from a position of the other parity
            if (position % 2 == 1) {
                convertView.setBackgroundResource(MResource.getIdByName(getApplication(), "drawable", "a_background_5"));
            } else {
                convertView.setBackgroundResource(MResource.getIdByName(getApplication(), "drawable", "a_background_4"));
            }

            TextView name = (TextView) convertView.findViewById(R.id.friendlist_name);
            TextView phone = (TextView) convertView.findViewById(R.id.friendlist_phone);
            TextView clazzroom = (TextView) convertView.findViewById(R.id.friendlist_clazzroom);
            CheckBox checkbox=(CheckBox) convertView.findViewById(R.id.friendlist_cb);
            // Index 3 is the friend's third child, index 4 the fourth and index 7 the seventh,
            // because of the unid at index 0.
            name.setText(data.get(3));
            phone.setText(data.get(4));
            clazzroom.setText(data.get(7));
            // recycled rows must show this friend's own check
            checkbox.setChecked(Boolean.TRUE.equals(isSelected.get(data.get(0))));
            checkbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A friend never clicked has no entry, which counts as unchecked. The first
                    // click therefore stores false and then flips it to true.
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
        public HashMap<String, Boolean> getIsSelected() {
            return isSelected;
        }

        public void setIsSelected(HashMap<String, Boolean> isSelected) {
            this.isSelected = isSelected;
        }
        /**
         * Joins the unids whose value is true, each followed by a comma: with 12 and 15 checked
         * the result is "12,15,". Order follows HashMap iteration. An empty map gives "".
         */
        public String getSelectid() {
            String result = "";
            Iterator iter = isSelected.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                Boolean val = isSelected.get(key);
                // Values are only ever stored as true or false, so unboxing here never meets null.
                if (val) {
                    result = result + key + ",";
                }
            }
            return result;
        }
    }
}
