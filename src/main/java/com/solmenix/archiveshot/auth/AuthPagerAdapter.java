/*
 * Supplies the two pages of the auth pager. Position 0 builds a PhoneAuthFragment and any other
 * position builds an AccountPasswordAuthFragment, while getItemCount fixes the page count at two.
 */
package com.solmenix.archiveshot.auth;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public final class AuthPagerAdapter extends FragmentStateAdapter {

    public AuthPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return position == 0 ? new PhoneAuthFragment() : new AccountPasswordAuthFragment();
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
