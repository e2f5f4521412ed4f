/*
 * Shows one user's profile, chosen by the "username" intent extra. The profile is fetched through
 * the profile manager's asyncGetUserInfo and bound into the views by refreshBind. The buttons
 * depend on the user: non-contacts other than yourself see an add button, everyone else sees chat
 * and call buttons. Calls start only while the chat client is connected. Tapping the avatar opens
 * the disk-cached image full screen.
 */
package com.hyphenate.chat.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeria.R;
import com.tormeria.activity.BaseActivity;
import com.tormeria.util.ToastUtil;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.DemoHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.EaseConstant;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.EaseShowBigImageActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserProfileActivity extends BaseActivity {

	private ImageView avatar;

	public static final String KEY_USERNAME = "username";

	private Context context;
	
	private TextView nick;
	private TextView remark;
	private View remarkEdit;
	private ImageView gender;
	private TextView birthday;
	private TextView area;
	private TextView sign;
	private TextView acct;

	private String username;

	private ProgressDialog dialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		// 显示用户信息
		setContentView(R.layout.em_activity_user_profile);
		
        // initView must run before the fetch starts, because refreshBind uses the views it looks
        // up.
        initView();
        username = getIntent().getStringExtra(KEY_USERNAME);
		DemoHelper.getInstance().getUserProfileManager().asyncGetUserInfo(username, new EMValueCallBack<EaseUser>() {
			@Override
			public void onSuccess(EaseUser easeUser) {
				// Skips binding when the response arrives after the screen has begun closing.
				if (!isFinishing()) {
					if (easeUser != null) {
						refreshBind(easeUser);
					}
				}
			}

			@Override
			public void onError(int code, String error) {
				// The error is shown as a toast even if the activity is finishing.
				ToastUtil.show(error);
			}
		});

		
		// 非好友且不是自己时显示添加按钮，否则显示聊天和通话按钮
		Button addUser = (Button) findViewById(R.id.addUser);
		Button chat = (Button) findViewById(R.id.chat);
		Button video = (Button) findViewById(R.id.video);
		// The add button appears only for someone who is neither a contact nor the current user;
		// otherwise chat and call are shown. The buttons not made visible keep their visibility
		// from the layout.
		if (!DemoHelper.getInstance().getContactList().containsKey(username) &&
				!DemoHelper.getInstance().getCurrentUsernName().equals(username)) {
			addUser.setVisibility(View.VISIBLE);
		} else {
			chat.setVisibility(View.VISIBLE);

			video.setVisibility(View.VISIBLE);
		}
		
		chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, ChatActivity.class).putExtra("userId",username));
			}
		});
		
		video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(context).setItems(new String[] {"语音通话","视频通话"}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is the voice call and item 1 is the video call, matching the
						// order of the array above.
						switch (which) {
                            case 0:
                                startVoiceCall();
                                break;
                            case 1:
                                startVideoCall();
                                break;
						}
						dialog.dismiss();
					}
				}).setCancelable(true).show();
			}
		});
		
		addUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AddContactActivity.addContact(UserProfileActivity.this,username);
			}
		});
		
		remarkEdit = findViewById(R.id.remarkEdit);

	}

	/**
	 * Shows a toast instead of opening the call screen when the client is not connected;
	 * isComingCall=false marks the call as outgoing.
	 */
	protected void startVoiceCall() {
        if (!EMClient.getInstance().isConnected())
            ToastUtil.show(R.string.not_connect_to_server);
        else {
            startActivity(new Intent(context,VoiceCallActivity.class).putExtra("username",username)
                    .putExtra("isComingCall",false));
        }
    }

    protected void startVideoCall() {
        if (!EMClient.getInstance().isConnected())
            ToastUtil.show(R.string.not_connect_to_server);
        else {
            startActivity(new Intent(context,VideoCallActivity.class).putExtra("username", username)
                    .putExtra("isComingCall", false));
        }
    }

    private void initView() {
        avatar = (ImageView) findViewById(R.id.avatar);
        findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the avatar URL set by refreshBind, so taps before the profile
				// loads, or with no avatar, do nothing.
				String url = (String) avatar.getTag();
				if (!TextUtils.isEmpty(url)) {
					Intent intent = new Intent(context, EaseShowBigImageActivity.class);
					// Opens the file that ImageLoader stored in its disk cache for this URL, not
					// the URL itself.
					intent.putExtra("uri", Uri.fromFile(ImageLoader.getInstance().getDiskCache().get(url)));
					startActivity(intent);
				}
			}
		});
		nick = (TextView) findViewById(R.id.nick);
		remark = (TextView) findViewById(R.id.remark);
		gender = (ImageView) findViewById(R.id.gender);
		birthday = (TextView) findViewById(R.id.birthday);
		area = (TextView) findViewById(R.id.area);
		sign = (TextView) findViewById(R.id.sign);
		acct = (TextView) findViewById(R.id.acct);
    }

	/**
	 * Display name chosen by refreshBind: the nickname, or the masked phone number when there is
	 * no nickname.
	 */
	String nickStr;
    private void refreshBind(EaseUser data) {
		avatar.setTag(data.getAvatar());
		ImageLoader.getInstance().displayImage(data.getAvatar(), avatar, EaseConstant.avatarOptions);
		
		// 隐藏手机号中间四位
		String acctStr = data.getPhone();
		// Masks characters 3 to 6 of the phone: "13812345678" becomes "138" + "****" + "5678".
		// Numbers of 7 characters or fewer are shown unmasked.
		if (acctStr != null &&acctStr.length() > 7) {
			acctStr = acctStr.substring(0, 3) + "****" + acctStr.substring(7);
		}

		if(!TextUtils.isEmpty(data.getNickname())){
			nickStr = data.getNickname();
		}else{
			nickStr = acctStr;
		}

		// Gender "1" shows the boy icon; any other value, including null, shows the girl icon.
		gender.setImageResource(
				"1".equals(data.getGender()) ? R.drawable.ic_boy : R.drawable.ic_girl
		);
		birthday.setText(data.getBirthday());
		area.setText(data.getArea());
		sign.setText(data.getUserSign());
		sign.invalidate();
		
		acct.setText(acctStr);

		// When a remark exists, it becomes the main name and the nick view shows the display name
		// in parentheses. Otherwise the display name goes in the remark view and the nick view is
		// left unchanged.
		if (!TextUtils.isEmpty(data.getRemark())) {
			remark.setText(data.getRemark());
			nick.setText(" (" + nickStr + ")");
			nick.setVisibility(View.VISIBLE);
		} else {
			remark.setText(nickStr);
		}
    }
}
