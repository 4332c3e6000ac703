/*
 * Hosts a two-page pager with the profile page and the state page, titled from string resources.
 * update is forwarded to each child fragment that is a CommonFragment, so a refresh of this tab
 * reaches the pages the child manager currently holds.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.zenrenix.www.R;

/**
 * The "Ещё" tab: two pages, the profile with the menu and the state (crew, shift, filters)
 */
public class MenuFragment extends CommonFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = view.findViewById(R.id.menu_pager);
        // Only the visible page is resumed; the other stays started.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new MenuProfileFragment() : new MenuStateFragment();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.menu_profile : R.string.menu_state);
            }
        });
    }

    @Override
    public void update() {
        // The child manager lists only pages the pager has already created, so an update before a
        // page exists does not reach it.
        for (Fragment f : getChildFragmentManager().getFragments())
            if (f instanceof CommonFragment)
                ((CommonFragment) f).update();
    }
}
