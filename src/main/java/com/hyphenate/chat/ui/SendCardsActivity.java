/*
 * Contact picker that shares one contact as a card. After the user confirms, it reads the
 * contact's full profile from UserInfoCache and sends back the nickname, phone, id, chat id and
 * avatar as result extras with RESULT_OK.
 */
package com.hyphenate.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tormeria.R;
import com.hyphenate.chat.utils.UserInfoCache;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseAlertDialog;

public class SendCardsActivity extends PickContactNoCheckboxActivity {
    
    private EaseUser selectUser;
    private String toChatUsername;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent it = getIntent();
        toChatUsername = it.getStringExtra("to");
    }

    @Override
    protected void onListItemClick(int position) {
        selectUser = contactAdapter.getItem(position);
        // The confirmation text shows the picked contact's nick, and nothing is returned until the
        // user confirms.
        new EaseAlertDialog(this, null, getString(R.string.confirm_card_to, selectUser.getNick()), null, new EaseAlertDialog.AlertDialogUser() {

            @Override
            public void onResult(boolean confirmed, Bundle bundle) {
                if (confirmed && selectUser != null) {
                    // Reloads the user from UserInfoCache so the extras carry the profile fields
                    // that ParseManager fetched, not just the adapter's list entry.
                    selectUser = UserInfoCache.getInstance().getUser(selectUser.getUsername());
                    // Reuses the launching intent as the result, so its original extras, such as
                    // "to", go back to the caller as well.
                    Intent it = getIntent();
                    it.putExtra("money_card_nick", selectUser.getNickname());
                    it.putExtra("money_card_acct", selectUser.getPhone());
                    it.putExtra("card_user_id", selectUser.getId());
                    it.putExtra("card_user_imid", selectUser.getImId());
                    // The avatar extra is left out when empty, so the receiver must handle it
                    // being absent.
                    if (!TextUtils.isEmpty(selectUser.getAvatar())) {
                        it.putExtra("user_to_avatar",  selectUser.getAvatar());
                    }
                    setResult(RESULT_OK, it);
                    finish();
                }
            }
        }, true).show();
    }
}
