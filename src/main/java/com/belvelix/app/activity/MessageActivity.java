/*
 * Shows a paged list of messages with pull-to-refresh, lets the user reply to a message from a
 * dialog, and opens a message in ReplyActivity or TalkActivity. Each load goes through
 * initMessageData, and handleMessageResponse posts the response to mHandler with a mode in
 * msg.what: 1 appends a page, 2 replaces every row, 3 swaps one 10-row page in place. dataList is
 * the list each ListAdapter built here wraps, so every mode edits it and then notifies the
 * adapter. ReplyActivity returns the page its message came from as its result code, which drives
 * mode 3.
 */
package com.belvelix.app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belvelix.app.R;
import com.belvelix.app.http.GetDataListener;
import com.belvelix.app.http.MessageBean;
import com.belvelix.app.http.OKhttpMain;
import com.belvelix.app.http.PacaBean;
import com.belvelix.app.util.CustomDialog;
import com.belvelix.app.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageActivity extends BaseActivity {

    private TextView tv_title;
    private RelativeLayout rl_back;
    private ImageButton ib_back;
    private TextView tv_textcount;
    private EditText et_message;
    private TextView tv_commit;
    /**
     * Static so the static ListAdapter can hand it to CustomDialog; "1" selects Chinese texts and
     * locale, and any other value, including unset, selects English.
     */
    private static String ischinese;
    private PullToRefreshListView listview;
    /**
     * Last page asked of the server, counted from 1: pull-down resets it, pull-up advances it, and
     * a failed append steps it back.
     */
    private int page = 1;
    private String id;
    /**
     * Most recent response list; its rows are copied into dataList, so clearing it leaves the
     * shown rows untouched.
     */
    private List<MessageBean.ValBean.ListBean> list = new ArrayList<>();
    private ListAdapter listAdapter;
    private DisplayMetrics dm;
    private Resources resources;
    private Configuration config;
    private String message;
    /**
     * All shown rows in server order, 10 per page; every adapter built here wraps this same list
     * object, so edits show after notifyDataSetChanged.
     */
    private List<MessageBean.ValBean.ListBean> dataList = new ArrayList<>();
    /**
     * Page number that came back as a result code; case 3 of mHandler rewrites rows (rcpage-1)*10
     * up to rcpage*10.
     */
    private int rcpage;
    private TextView tv_message;
    private LinearLayout ll_reply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The theme passed by the caller, if any, is set before setContentView so the inflated
        // layout picks it up.
        int themeId = getIntent().getIntExtra("themeId", -1);
        if (themeId != -1) {
            setTheme(themeId);
        }
        // The resource locale is forced from the saved setting before the layout is inflated, so
        // resource strings load in that language.
        ischinese = SharedPreferenceUtil.getStringFromSharedPreference(this, "ischinese", "");
        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();
        if (ischinese.equals("1")) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
            resources.updateConfiguration(config, dm);
        } else {
            config.locale = Locale.US;
            resources.updateConfiguration(config, dm);
        }
        setContentView(R.layout.activity_message);
        // The "id" extra must be present; it is forwarded to TalkActivity.
        id = getIntent().getExtras().getString("id");
        // initView already starts the first page load; its response reaches mHandler only after
        // onCreate returns, so initData has run by then.
        initView();

        initData();
    }

    /**
     * Bound to the main thread that created it, so responses change dataList and the views only
     * here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    list = (List<MessageBean.ValBean.ListBean>) msg.obj;
                    dataList.addAll(list);
                    // Only the first page builds the adapter and click listener; later pages just
                    // append and notify. After onActivityResult clears dataList and resets page to
                    // 1, this rebuilds the adapter.
                    if (page == 1) {
                        listAdapter = new ListAdapter(MessageActivity.this, dataList);
                        listview.setAdapter(listAdapter);
                        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent(MessageActivity.this, ReplyActivity.class);
                                Bundle bundle = new Bundle();
                                Gson gson = new Gson();
                                // Row positions from this list run one past dataList's index,
                                // hence position - 1; the raw position goes to ReplyActivity,
                                // which turns it into a page (row 13 is page 2).
                                String data = gson.toJson(dataList.get(position - 1));
                                bundle.putString("data", data);
                                bundle.putInt("position", position);
                                intent.putExtras(bundle);
                                // Request code 1; the result code that comes back decides in
                                // onActivityResult between a full reload and a one-page refresh.
                                startActivityForResult(intent, 1);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            }
                        });
                    }
                    listAdapter.notifyDataSetChanged();

                    break;
                case 2:
                    // Clears the previous response list before replacing it. Before any case 1
                    // response it is the empty list that the field starts with.
                    list.clear();
                    dataList.clear();
                    list = (List<MessageBean.ValBean.ListBean>) msg.obj;
                    dataList.addAll(list);
                    // Mode 2 replaces all rows with the refreshed first page and builds a new
                    // adapter around dataList instead of reusing the old one.
                    listAdapter = new ListAdapter(MessageActivity.this, dataList);
                    listview.setAdapter(listAdapter);
                    listAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    // rcpage 0 is RESULT_CANCELED, so nothing is replaced.
                    if (rcpage != 0) {
                        // 移除该页原有的数据（最后一页可能不足10条）
                        for (int i = ((rcpage - 1) * 10); i < rcpage * 10 && (rcpage - 1) * 10 < dataList.size(); i++) {
                            dataList.remove((rcpage - 1) * 10);
                        }
                        list.clear();
                        list = (List<MessageBean.ValBean.ListBean>) msg.obj;
                        dataList.addAll((rcpage - 1) * 10, list);
                        listAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // 记录按下和滑动时的坐标位置
    float x1 = 0, x2 = 0, y1 = 0, y2 = 0;

    /**
     * 重写了dispatchTouchEvent
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Detects a rightward swipe over the whole screen: the press records the start point and
        // the release compares the end point. Example: down at (100,200), up at (200,220) moves
        // 100 right and 20 down, inside the 50-pixel vertical limit, so HomeActivity opens.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // 当手指按下的时候

            x1 = event.getX();

            y1 = event.getY();

        }

        if (event.getAction() == MotionEvent.ACTION_UP) {

            // 当手指抬起的时候，每次滑动只判断一次

            x2 = event.getX();

            y2 = event.getY();

            // 只有向右滑动时返回首页
            if (!(y1 - y2 > 50) && !(y2 - y1 > 50) && !(x1 - x2 > 50) && x2 - x1 > 50) {
                Intent intent = new Intent(this, HomeActivity.class);

                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }

        }

        // The event is still passed on to the views whether or not a swipe was seen.
        return super.dispatchTouchEvent(event);

    }

    /**
     * The request code is not checked, so results from both ReplyActivity and TalkActivity land
     * here. RESULT_OK reloads from page 1 in append mode, which rebuilds the adapter as page is 1;
     * any other code is taken as a page to refresh in place, as ReplyActivity returns
     * ceil(position/10).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            list.clear();
            dataList.clear();
            page = 1;
            initMessageData("1", 1);
        } else {
            rcpage = resultCode;
            initMessageData(String.valueOf(resultCode), 3);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens HomeActivity, and the key still goes to super for the normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        tv_title = findViewById(R.id.tv_title);
        rl_back = findViewById(R.id.rl_back);
        ib_back = findViewById(R.id.ib_back);
        tv_commit = findViewById(R.id.tv_commit);
        tv_textcount = findViewById(R.id.tv_textcount);
        tv_message = findViewById(R.id.tv_message);

        listview = findViewById(R.id.list_view);
        // Pulling down reloads page 1 in replace mode; pulling up fetches the next page in append
        // mode.
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                initMessageData(String.valueOf(page), 2);
                // The spinner is dismissed after a fixed 500 ms, not when the response arrives.
                listview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listview.onRefreshComplete();
                    }
                }, 500);

            }


            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request. A failed load steps it back, so the
                // next pull-up asks for the same page again.
                page++;
                initMessageData(String.valueOf(page), 1);
                // Completes at once; new rows appear when mHandler handles the response.
                listview.onRefreshComplete();
            }
        });
        // Sets the texts of the pull-down header and the pull-up footer, each with no loading
        // drawable.
        ILoadingLayout startLabels = listview
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");
        startLabels.setReleaseLabel("放开立即刷新...");
        startLabels.setRefreshingLabel("正在刷新...");
        startLabels
                .setLoadingDrawable(null);
        ILoadingLayout proxyPullUp = listview.getLoadingLayoutProxy(false,
                true);
        proxyPullUp.setPullLabel("上拉加载更多");
        proxyPullUp.setReleaseLabel("放开以加载");
        proxyPullUp.setRefreshingLabel("正在玩命地加载....");
        proxyPullUp.setLoadingDrawable(null);

        // First load: page 1 in append mode, which also creates the adapter.
        initMessageData(String.valueOf(page), 1);
    }

    private void initData() {
        rl_back.setVisibility(View.VISIBLE);
        ib_back.setBackgroundDrawable(getResources().getDrawable(R.mipmap.back));
        if (ischinese.equals("1")) {
            tv_title.setText("一言利天下");
        } else {
            tv_title.setText("Benefit Others，Benefit Yourself");
        }
        // Opens TalkActivity with this screen's id; its result also comes back to
        // onActivityResult.
        tv_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MessageActivity.this, TalkActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // The toolbar back only finishes, while the back key and right swipe open HomeActivity.
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

    }

    /**
     * Fetches one page; page is the page number as text and i the mHandler mode. On success the
     * list is posted to mHandler; on failure only mode 1 undoes its advance, e.g. a failed pull-up
     * from page 3 to 4 sets page back to 3. The parameter shadows the field, so the failure path
     * reaches the field through MessageActivity.this.
     */
    private void initMessageData(final String page, final int i) {
        OKhttpMain
                .getInstance()
                .getMessage("mresult", "messageList", page, mContext, new GetDataListener<MessageBean>() {
                            @Override
                            public void onSuccess(String message, Object object) {
                                super.onSuccess(message, object);
                                MessageBean data = (MessageBean) object;
                                handleMessageResponse(data, i);
                            }

                            @Override
                            public void onFailure(Throwable ex, String message) {
                                super.onFailure(ex, message);
                                if (i == 1) {
                                    MessageActivity.this.page--;
                                }
                            }
                        }
                        , MessageBean.class
                );
    }

    /**
     * Wraps the response list in a pooled Message whose what is the mode and hands it to the main
     * thread; data.getVal() must not be null.
     */
    private void handleMessageResponse(MessageBean data, int i) {
        List<MessageBean.ValBean.ListBean> list = data.getVal().getList();
        Message msg = Message.obtain();
        msg.obj = list;
        msg.what = i;
        mHandler.sendMessage(msg);
    }

    /**
     * Shows one row per message: masked IP, creation time, reply count and text, plus a reply
     * button. Being static, it reaches the activity through messageActivity, and it reads the list
     * it was given directly, so changes to dataList show after notifyDataSetChanged.
     */
    public static class ListAdapter extends BaseAdapter {

        private ViewHolder vh;
        private MessageActivity messageActivity;
        private List<MessageBean.ValBean.ListBean> list;
        public static int mParentItem = -1;

        public static boolean mbShowChild = false;

        public ListAdapter(MessageActivity messageActivity, List<MessageBean.ValBean.ListBean> list) {
            this.messageActivity = messageActivity;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder vh;
            // Rows are inflated once and reused, with ViewHolder caching the child views in the
            // row's tag.
            if (convertView == null){
                convertView = LayoutInflater.from(messageActivity).inflate(R.layout.list_item,viewGroup,false);
                vh = new ViewHolder();
                vh.tv_title = convertView.findViewById(R.id.tv_title);
                vh.tv_time = convertView.findViewById(R.id.tv_time);
                vh.tv_num = convertView.findViewById(R.id.tv_num);
                vh.tv_content = convertView.findViewById(R.id.tv_content);
                vh.tv_reply = convertView.findViewById(R.id.tv_reply);
                convertView.setTag(vh);
            }else {
                vh = (ViewHolder)convertView.getTag();
            }
            final MessageBean.ValBean.ListBean listBean = list.get(i);
            vh.tv_title.setText(parseIp(listBean.getIp()));
            vh.tv_time.setText(listBean.getCreate_time());
            // Reply count is the size of the message's sublist, which must not be null.
            vh.tv_num.setText(String.valueOf(listBean.getSublist().size()));
            vh.tv_content.setText(listBean.getMessage());

            // A new listener is set on each bind so a reused row replies to the message it shows
            // now.
            vh.tv_reply.setOnClickListener(new View.OnClickListener() {
                private CustomDialog dialog;

                @Override
                public void onClick(View view) {
                    dialog = new CustomDialog(messageActivity, ischinese, new CustomDialog.OnEditInputFinishedListener() {
                        @Override
                        public void editInputFinished(String message) {
                            // Posts the reply under the row's result id and message ID. On success
                            // the whole list reloads from page 1 in replace mode, with the toast,
                            // page reset and reload run through runOnUiThread.
                            OKhttpMain.getInstance().replyMessage("mresult", "addMessage", "" + listBean.getResultid(), "" + listBean.getID(), message, messageActivity, new GetDataListener<PacaBean>() {
                                @Override
                                public void onSuccess(String message, Object object) {
                                    super.onSuccess(message, object);
                                    dialog.dismiss();
                                    messageActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(messageActivity, "提交成功", Toast.LENGTH_SHORT).show();
                                            messageActivity.page = 1;
                                            messageActivity.initMessageData("1", 2);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Throwable ex, String message) {
                                    super.onFailure(ex, message);
                                }

                            }, PacaBean.class);
                        }
                    });
                    dialog.show();
                }

            });
            return convertView;
        }

        class ViewHolder {
            TextView tv_title;
            TextView tv_time;
            TextView tv_num;
            TextView tv_reply;
            TextView tv_content;
        }


    }

    public static String parseIp(String ip) {
        String arr[] = ip.split("[.]");
        // An address without two dot-separated parts (empty, IPv6, a name) is masked whole.
        if (arr.length < 2) {
            return "*";
        }
        return arr[0] + "." + arr[1] + ".*";
    }

}
