/*
 * Shows the login and registration screen. Before anything loads, it wraps the base context in the
 * stored language. After creation it applies that language again, then links a tab strip to a
 * swipeable pager whose pages come from AuthPagerAdapter.
 */
package com.solmenix.archiveshot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.archive.LanguageManager;
import app.archive.ThemeUtils;
import com.solmenix.archiveshot.auth.AuthPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * 手机号或账号登录注册。
 */
public class AuthActivity extends AppCompatActivity {

    /**
     * Launches the screen from any Context. onCreate reads no extras, so callers pass nothing.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The singleton is initialised before the base context is attached, so the stored language
        // code is available when the wrapped context is built.
        LanguageManager languageManager = LanguageManager.getInstance();
        languageManager.init(newBase);
        String languageCode = languageManager.getLanguageCode(newBase);
        super.attachBaseContext(LanguageManager.wrapContext(newBase, languageCode));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that views inflated afterwards use it.
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(savedInstanceState);
        LanguageManager languageManager = LanguageManager.getInstance();
        languageManager.init(this);
        LanguageManager.applyLanguage(this, languageManager.getLanguageCode(this));

        setContentView(R.layout.activity_auth);

        ImageView back = findViewById(R.id.iv_auth_back);
        back.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        TabLayout tabLayout = findViewById(R.id.tab_auth);
        ViewPager2 viewPager = findViewById(R.id.pager_auth);
        viewPager.setAdapter(new AuthPagerAdapter(this));
        // Position 0 gets the phone label and every other position gets the account label, so any
        // later page would also read as account.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            if (position == 0) {
                tab.setText(R.string.auth_tab_phone);
            } else {
                tab.setText(R.string.auth_tab_account);
            }
        });
        // attach() creates the tabs from the pager's adapter and keeps tab selection and swipes in
        // step. Without it the tab strip would stay empty.
        tabLayoutMediator.attach();
    }
}
