package com.draberen.common.accounts;

import com.draberen.common.sync.R;
import com.draberen.common.sync.SettingFragment;

public class FragmentFactory {

	/**
	 * Maps a screen id to a new fragment instance. An unknown id returns null, which callers
	 * dereference without a check.
	 */
	public static BaseFragment getFragment(int fragmentId) {
		BaseFragment desFragment = null;
		switch (fragmentId) {
		case 2178:
			desFragment = new LoginOrRegisterFragment();
			break;
		case 2177:
			desFragment = new LoginFragment();
			break;
		case 2180:
			desFragment = new RegisterFragment();
			break;
		case 2179:
			desFragment = new PasswordInitFragment();
			break;
		case 2182:
		// No merge screen exists: the first sync merges, so the settings come next.
		case R.id.whetherMergeData:
			desFragment = new SettingFragment();
			break;
		case 2181:
		case R.id.syncOptionFragment:
			desFragment = new UserPromptFragment();
			break;
		case 2183:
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
