package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;

import welbemex.kurogo.url.KgoUrl;

/** The login activity started for a result when a login is not embedded in the page. */
public class TabLoginActivity extends LoginActivity {
    public static final int REQUEST_CODE_LOGIN = 31;

    public static Intent newIntent(Context context, KgoUrl loginUrl) {
        return new Intent(context, TabLoginActivity.class).putExtra(EXTRA_URL, loginUrl.getFullUrl());
    }
}
