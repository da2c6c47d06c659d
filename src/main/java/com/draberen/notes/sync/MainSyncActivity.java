/*
 * Reuses the inherited accounts activity unchanged, under this package's own class.
 */
package com.draberen.notes.sync;

import com.draberen.common.accounts.AccountsActivity;

public class MainSyncActivity extends AccountsActivity {

}
