/*
 * Drives a phone dialer screen: a twelve-key pad builds a number in a read-only text field, and a
 * text watcher switches the layout between an idle state and a search state that T9-filters
 * contacts. Calls are placed through LinphoneHelper from the call button or a tapped search
 * result. On each resume the fragment starts the LED marquee, registers for a login-update
 * broadcast and requests call-log permissions; a granted request loads the call history list.
 * onPause undoes the marquee and receiver, so the two callbacks must stay paired. A feature grid
 * built from saved JSON opens web pages.
 */
package com.tormeria.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tormeria.BaseAdapter;
import com.tormeria.BaseFragment;
import com.tormeria.R;
import com.tormeria.activity.adapter.CallHistoryAdapter;
import com.tormeria.activity.adapter.T9Adapter;
import com.tormeria.activity.view.textview.MyTextView;
import com.tormeria.data.GlobalData;
import com.tormeria.data.bean.AppConfigInfo;
import com.tormeria.data.bean.CallLogInfo;
import com.tormeria.data.cache.AppCache;
import com.tormeria.service.T9Service;
import com.tormeria.util.CallLogHelper;
import com.tormeria.util.PrefersUtil;
import com.tormeria.util.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

public class CallFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Static, so other classes can reach the dial field without an instance; initview reassigns it
     * each time the view is created.
     */
    public static EditText editText;
    private ListView listView;
    private LinearLayout bt_leftimage;
    private LinearLayout bt_call;
    private LinearLayout linear_bottom;
    private LinearLayout bt_delete;

    private ImageView image;

    private T9Adapter adapter;
    private GridView gvDia;
    private PhoneNumberAdapter phoneNumberAdapter;
    private MyTextView ledTextView;
    private GridView gridView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_call, null);

        initview(view);

        initCallLog(view);

        // The LED text comes from the cached app config, so that config and its ad_config must
        // already be loaded when the view is created.
        ledTextView.setText(AppCache.getInstance().getAppConfigInfo().ad_config.led);
        ledTextView.init(getActivity().getWindowManager());
        bindIndexsData();
        return view;
    }

    private void initCallLog(View view) {
        // The adapter is created here but attached to the list only in onPermissionSuccess, so
        // history stays empty until call-log permission is granted.
        callLogAdapter = new CallHistoryAdapter(getActivity());
        historyList = (ListView) view.findViewById(R.id.history_list);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), HistoryDetailActivity.class);
                intent.putExtra("info", (CallLogInfo) adapterView.getItemAtPosition(position));
                startActivity(intent);
            }
        });
    }

    CallHistoryAdapter callLogAdapter;
    ListView historyList;

    @Override
    public void onResume() {
        super.onResume();
        ledTextView.startScroll();
        // Registered on every resume and unregistered in onPause; removing either call unbalances
        // the pair.
        context.registerReceiver(updateBroadcastReceiver, new IntentFilter("update_login_data"));
        // Request code 100 must match the @PermissionSuccess annotation below, or the success
        // callback never runs.
        PermissionGen.with(this)
                .addRequestCode(100)
                .permissions(
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.WRITE_CALL_LOG)
                .request();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to PermissionGen, which calls the method annotated with the matching
        // request code.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = 100)
    public void onPermissionSuccess() {
        /**
         * 从数据库读取通话记录
         */
        List<CallLogInfo> mLogs = CallLogHelper.getInstance().callLogInfoList();
        /**
         * 绑定数据到列表中
         */
        callLogAdapter.setList(mLogs);
        historyList.setAdapter(callLogAdapter);

    }

    /**
     * Rebuilds the banner image list whenever the login data changes.
     */
    private BroadcastReceiver updateBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if ("update_login_data".equals(intent.getAction())) {
                bindBanners();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        ledTextView.stopScroll();
        context.unregisterReceiver(updateBroadcastReceiver);
    }

    /**
     * 初始化控件
     *
     * @param view
     */
    private void initview(View view) {
        // 拨号键盘
        gvDia = (GridView) view.findViewById(R.id.gv_dia);
        // 给gridView赋值
        phoneNumberAdapter = new PhoneNumberAdapter(context);
        gvDia.setAdapter(phoneNumberAdapter);

        // Returning true only for ACTION_MOVE consumes drag events so the pad does not scroll,
        // while taps still reach the item click listener.
        gvDia.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
            }

        });
        gvDia.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // Defaults to "0" because position 10 (the "0" key) has no case of its own and
                // falls through the switch.
                String number = "0";
                switch (position) {
                    case 9:
                        // Position 9 is the "*" cell, which opens call settings instead of typing.
                        startActivity(new Intent(context, CallSettingActivity.class));
                        return;

                    case 11:
                        // "#"号的时候，添加联系人
                        Intent addIntent = new Intent(
                                Intent.ACTION_INSERT,
                                Uri.withAppendedPath(
                                        Uri.parse("content://com.android.contacts"),
                                        "contacts"));
                        addIntent.setType("vnd.android.cursor.dir/person");
                        // Each setType call replaces the previous type, so the intent goes out
                        // with the raw_contact type.
                        addIntent.setType("vnd.android.cursor.dir/contact");
                        addIntent.setType("vnd.android.cursor.dir/raw_contact");
                        addIntent.putExtra("phone", "");
                        startActivity(addIntent);
                        return;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 0:
                        // Cells 0 to 8 hold keys 1 to 9, so the digit is position + 1; tapping
                        // position 4 gives "5".
                        number = String.valueOf(position + 1);
                        break;
                }
                // Setting the text fires the TextWatcher, which filters contacts and switches the
                // layout.
                editText.setText(editText.getText().append(number));
            }
        });

        image = (ImageView) view.findViewById(R.id.image);
        bt_call = (LinearLayout) view.findViewById(R.id.bt_call);
        bt_call.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.lv_call_contacts);// 搜索的结果
        bt_leftimage = (LinearLayout) view.findViewById(R.id.bt_leftimage);
        bt_leftimage.setOnClickListener(this);
        bt_delete = (LinearLayout) view.findViewById(R.id.bt_delete);
        bt_delete.setOnClickListener(this);
        editText = (EditText) view.findViewById(R.id.edite_text);
        ledTextView = (MyTextView) view.findViewById(R.id.ledTextView);

        linear_bottom = (LinearLayout) view.findViewById(R.id.linear_bottom);
        linear_bottom.setVisibility(View.GONE);
        linear_bottom.setOnClickListener(this);

        view.findViewById(R.id.tvAccount).setOnClickListener(this);

        gridView = (GridView) view.findViewById(R.id.ad_view);
        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        layoutParams.width = GlobalData.getInstance().screenData.getScreenWidth();
        // Keeps a 320:200 aspect ratio for the ad grid; a 1080-pixel-wide screen gives a height of
        // 1080 * 200 / 320 = 675.
        layoutParams.height = (GlobalData.getInstance().screenData.getScreenWidth() * 200) / 320;
        gridView.setLayoutParams(layoutParams);

        bindBanners();


        // EditText没有弹出系统键盘
        editText.setInputType(EditorInfo.TYPE_NULL);
        // EditText没有获取焦点
        editText.setFocusable(false);
        // With no input type and no focus, digits can only arrive through the custom pad, not the
        // system keyboard.
        editText.setFocusableInTouchMode(false);

        // Cleared here so the T9 adapter is built lazily on the first text change after contacts
        // have loaded.
        adapter = null;
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Filtering is skipped while T9Service has no contacts, so typed digits then match
                // nothing until the list fills.
                if (T9Service.getInstance().getContactList().size() > 0) {
                    if (adapter == null) {
                        adapter = new T9Adapter(getActivity());
                        adapter.assignment(T9Service.getInstance().getContactList());
                        listView.setAdapter(adapter);
                        listView.setTextFilterEnabled(true);
                    }
                    adapter.getFilter().filter(s);
                }

                // Empty text restores the idle layout: tab bar, LED banner, ad grid and dial pad
                // shown, and results and bottom bar hidden.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    MainActivity.instance().hideTabBar(false);
                    listView.setVisibility(View.GONE);
                    editText.setVisibility(View.GONE);
                    ledTextView.setVisibility(View.VISIBLE);
                    linear_bottom.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    gvDia.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the ad grid's space, so the layout below
                    // does not jump while typing.
                    gridView.setVisibility(View.INVISIBLE);
                    MainActivity.instance().hideTabBar(true);
                    listView.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.VISIBLE);

                    ledTextView.setVisibility(View.GONE);
                    linear_bottom.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 长按删除
        bt_delete.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View clickedView) {
                editText.setText("");
                // Returning false does not consume the long press, so a click may still follow;
                // the delete handler then finds empty text and does nothing.
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Reads the number from the row view rather than from the adapter item.
                TextView tvNum = (TextView) itemView
                        .findViewById(R.id.TvNumAddr);
                String number = tvNum.getText().toString().trim();
                call(number);
            }
        });
    }

    /**
     * Collects the image URL of each dial banner from the cached app config into a local list.
     */
    private void bindBanners() {
        List<String> mImageUrlList = new ArrayList<>();
        List<AppConfigInfo.AdImg> result = AppCache.getInstance().getAppConfigInfo().ad_config.dial;
        for (AppConfigInfo.AdImg banner : result) {
            mImageUrlList.add(banner.img);
        }
    }


    // 显示或隐藏键盘
    public void showOrhideDia() {
        // The ad grid's visibility decides the direction: if shown, pad and ads hide and history
        // appears, otherwise the reverse.
        if (gridView.getVisibility() == View.VISIBLE) {
            gridView.setVisibility(View.INVISIBLE);
            gvDia.setVisibility(View.GONE);
            historyList.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            gvDia.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_leftimage:
                // Toggles only the dial pad and swaps the arrow icon to match; the bottom bar gets
                // BOTTOM gravity in both branches.
                if (gvDia.getVisibility() == View.VISIBLE) {
                    gvDia.setVisibility(View.GONE);
                    image.setImageResource(R.drawable.ic_keybord_up);
                    linear_bottom.setGravity(Gravity.BOTTOM);
                } else {
                    gvDia.setVisibility(View.VISIBLE);
                    image.setImageResource(R.drawable.ic_keybord_down);
                    linear_bottom.setGravity(Gravity.BOTTOM);
                }
                break;
            case R.id.bt_call:
                // Trimmed so a number made only of spaces counts as empty and is rejected by
                // call().
                String str_num = editText.getText().toString().trim();
                call(str_num);
                break;
            case R.id.bt_delete:
                String str = editText.getText().toString();
                int s = str.length();
                // One character left clears the field; longer text drops its last character, so
                // "123" becomes "12"; empty text is left unchanged.
                if (s == 1) {
                    editText.setText("");
                    return;
                }
                if (s > 1) {
                    String res = str.substring(0, s - 1);
                    editText.setText(res);
                }
                break;
        }
    }

    private void call(String number) {
        // An empty number shows a toast and places no call.
        if (TextUtils.isEmpty(number)) {
            ToastUtil.show("请输入拨打的电话号码");
            return;
        }
        LinphoneHelper.call(bt_call, number, null);
        // Clearing the field after dialing fires the watcher, which puts the screen back in its
        // idle layout.
        editText.setText("");
    }

    private void bindIndexsData() {
        // A missing "indexs" preference defaults to "[]", which parses to an empty list and leaves
        // the grid empty.
        String indexsJson = PrefersUtil.getSingle().getStrValue("indexs", "[]");
        List<Map> list = JSON.parseArray(indexsJson, Map.class);
        SimpleGridViewAdapter simpleGridViewAdapter = new SimpleGridViewAdapter(context, list);
        gridView.setAdapter(simpleGridViewAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Map feature = (Map) parent.getItemAtPosition(position);
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", String.valueOf(feature.get("name")));
                // String.valueOf turns a missing key into the text "null" rather than throwing, so
                // an entry without ecall_url still opens a page with that value.
                intent.putExtra("url", String.valueOf(feature.get("ecall_url")));
                startActivity(intent);
            }
        });
    }

    /**
     * Binds each feature map's "img" URL to the image view and its "name" to the label, reusing
     * recycled views through BaseAdapter.ViewHolder.
     */
    public class SimpleGridViewAdapter extends BaseAdapter<Map> {

        public SimpleGridViewAdapter(Context context, List<Map> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_gv_module, null);
            }
            ImageView imageView = BaseAdapter.ViewHolder.getViewID(convertView, R.id.imgView);
            TextView textView = BaseAdapter.ViewHolder.getViewID(convertView, R.id.textView);

            Map feature = list.get(position);
            ImageLoader.getInstance().displayImage(String.valueOf(feature.get("img")), imageView);
            textView.setText(String.valueOf(feature.get("name")));

            return convertView;
        }
    }

    /**
     * Supplies the twelve dial-pad cells; the number and letter arrays are index-aligned, so
     * position 1 shows "2" over "ABC".
     */
    public class PhoneNumberAdapter extends android.widget.BaseAdapter {
        private Context context;
        // 上面的数字
        private String number[] = {"1", "2", "3", "4", "5", "6", "7",
                "8", "9", "*", "0", "#"};
        // 下面的字母
        private String letter[] = {"", "ABC", "DEF", "GHI", "JKL", "MNO",
                "PQRS", "TUV", "WXYZ", "", "+", ""};

        public PhoneNumberAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            // Always the size of the number array, 12, since that array is fixed and not empty.
            return number.length > 0 ? number.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // The position itself is the item, because the click handler decides the key from the
            // position alone.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is created once per inflated view and stored in its tag, so recycled
            // views skip findViewById.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_number, null);
                holder = new ViewHolder();
                holder.tv_letter = (TextView) convertView.findViewById(R.id.tv_letter);
                holder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
                holder.callNum = (ImageView) convertView.findViewById(R.id.callNum);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tv_letter.setText(letter[position]);
            holder.tv_number.setText(number[position]);

            // Cells 9 and 11 show an icon (settings and add contact) instead of a digit and
            // letters; the else branch restores text, because recycled views may carry the icon
            // layout.
            if (position == 9 || position == 11) {
                if (position == 9) {
                    holder.callNum.setImageResource(R.drawable.ic_contact_set);
                } else {
                    holder.callNum.setImageResource(R.drawable.ic_contact_add);
                }
                holder.tv_number.setText("");
                holder.tv_letter.setVisibility(View.GONE);
                holder.tv_number.setVisibility(View.GONE);
                holder.callNum.setVisibility(View.VISIBLE);
            } else {
                holder.tv_letter.setVisibility(View.VISIBLE);
                holder.tv_number.setVisibility(View.VISIBLE);
                holder.callNum.setVisibility(View.GONE);
            }

            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    parent.getHeight() / 4);
            convertView.setLayoutParams(layoutParams);
            // 让gridvie设置声音
            convertView.setSoundEffectsEnabled(true);
            // The click sound plays on every bind of a cell, not only when a key is pressed.
            convertView.playSoundEffect(SoundEffectConstants.CLICK);
            return convertView;
        }

        /**
         * Caches the three child views of one pad cell.
         */
        public class ViewHolder {
            TextView tv_letter;
            ImageView callNum;
            TextView tv_number;
        }

    }

}
