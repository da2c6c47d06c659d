/*
 * Maps a screen id to a newly created BaseFragment, returning null for any id it does not know.
 * switchFragment calls it for every screen it adds, so each switch gets a fresh instance, never a
 * reused one.
 */
package com.draberen.common.accounts;

import com.draberen.common.sync.R;
import com.draberen.common.sync.SettingFragment;
import com.draberen.common.sync.util.Constants;

public class FragmentFactory {

	/**
	 * Several ids share a class: R.id.whetherMergeData, R.id.syncOptionFragment and
	 * R.id.guideModifyFragment each build the same screen as the Constants id listed with them.
	 */
	public static BaseFragment getFragment(int fragmentId) {
		BaseFragment desFragment = null;
		switch (fragmentId) {
		case Constants.ID_FRAGMENT_LOGINORREGISTER:
			desFragment = new LoginOrRegisterFragment();
			break;
		case Constants.ID_FRAGMENT_LOGIN:
			desFragment = new LoginFragment();
			break;
		case Constants.ID_FRAGMENT_REGISTER:
			desFragment = new RegisterFragment();
			break;
		case Constants.ID_FRAGMENT_PASSWORDINIT:
			desFragment = new PasswordInitFragment();
			break;
		case Constants.ID_FRAGMENT_SETTING:
		// No merge screen exists: the first sync merges, so the settings come next.
		case R.id.whetherMergeData:
			desFragment = new SettingFragment();
			break;
		case Constants.ID_FRAGMENT_USERPROPT:
		case R.id.syncOptionFragment:
			desFragment = new UserPromptFragment();
			break;
		case Constants.ID_FRAGMENT_SETTINGACCOUNT:
		// Reads the modify_flag that the guide passes.
		case R.id.guideModifyFragment:
			desFragment = new SettingAccountInfoFragment();
			break;

		default:
			break;
		}
		return desFragment;
	}

}
