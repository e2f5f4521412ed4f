/*
 * A card top-up form. The phone field is prefilled from the cached login, and the phone, card
 * number and card password are checked locally before anything is posted. recharge posts the three
 * values to /api/recharge/card. It then reacts to the response code: 1 closes the screen, 2 runs
 * the login code check, 3 offers a move to login, and any other code shows the server message.
 */
package com.tormeria.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.tormeria.R;
import com.tormeria.data.bean.UserLoginInfo;
import com.tormeria.data.cache.UserDataCache;
import com.tormeria.http.HttpCallBackListener;
import com.tormeria.http.HttpRequest;
import com.tormeria.http.HttpResult;
import com.tormeria.util.NetworkInfoUtil;
import com.tormeria.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 卡充值
 */
public class RechargeActivity extends BaseActivity {
	private EditText _phoneNumber,_cardNumber,_cardPassword;
	private Button btPay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paycard);
        // setToolbarTitle is inherited from BaseActivity.
        setToolbarTitle("卡充值");
        init();
	}
	
	public void init(){
		_phoneNumber = (EditText)findViewById(R.id.card_phone);
		_phoneNumber.setText(UserDataCache.getInstance().getUserInfo().user.phone);
		_cardNumber = (EditText)findViewById(R.id.card_number);
		_cardPassword = (EditText)findViewById(R.id.card_password);
		// All three fields show the numeric keyboard.
		_phoneNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		_cardNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		_cardPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
		btPay = (Button) findViewById(R.id.bt_card_pay);
		btPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String phoneNumber = _phoneNumber.getText().toString().trim();
				String cardNumber =_cardNumber.getText().toString().trim();
				String cardPassword = _cardPassword.getText().toString().trim();
				// Inputs are trimmed first, so input made only of spaces counts as empty.
				if(TextUtils.isEmpty(phoneNumber)||TextUtils.isEmpty(cardNumber)||TextUtils.isEmpty(cardPassword)){
					ToastUtil.show("请先填写手机号码、充值卡卡号、充值卡密码。");
				}else{
					// Phone must be 11 or 12 characters long, and card number and password 4 to 20
					// inclusive; for example, a 3-digit card number is rejected.
					if(phoneNumber.length()!=11&&phoneNumber.length()!=12){
						ToastUtil.show("请输入正确的手机号码。");
					}else if(cardNumber.length()<4||cardNumber.length()>20){
						ToastUtil.show("请输入正确的卡号。");
					}else if(cardPassword.length()<4||cardPassword.length()>20){
						ToastUtil.show("请输入正确的卡号密码。");
					}else {
						recharge(phoneNumber,cardNumber,cardPassword);
					}

				}
			}
		});
		_phoneNumber.setText(UserDataCache.getInstance().getUserInfo().user.phone);
	}
	
	
	private void recharge(String phoneNumber,String cardNumber,String cardPassword){
		// Skips the request entirely when the network is unavailable.
		if(NetworkInfoUtil.isAvailable()){
			Map<String, String> params = new HashMap<String, String>();
			params.put("phone", phoneNumber);
			params.put("card", cardNumber);
			params.put("pwd", cardPassword);
			// The response is typed as UserLoginInfo because code 2 carries login data in its
			// text.
			HttpRequest.getInstance().post("/api/recharge/card", params, new HttpCallBackListener<UserLoginInfo>() {
				@Override
                public void onBack(HttpResult<UserLoginInfo> httpResult) {
                    if(httpResult.code==1) {
						ToastUtil.show("充值成功");
    				    finish();
                    }else if(httpResult.code == 2) {
                        ToastUtil.show(httpResult.msg);
						// For code 2, the raw response text is parsed as UserLoginInfo and handed
						// to LoginActivity.doCheckCode along with this context.
						UserLoginInfo userLoginInfo = JSON.parseObject(httpResult.text,UserLoginInfo.class);
						LoginActivity.doCheckCode(userLoginInfo, context);
                    	
                    }else if(httpResult.code == 3) {
                        // Only confirming the dialog opens LoginActivity and finishes this screen.
                        showAlertDialog("温馨提示:", "恭喜您充值成功，是否直接登入", "确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(context, LoginActivity.class);
								startActivity(intent);
				                finish();
							}
						});
                    }else {
                        ToastUtil.show(httpResult.msg);
                    }
                }
			});
		}else{
			ToastUtil.show("网络不可用，请检查网络。");
		}
	}
}
