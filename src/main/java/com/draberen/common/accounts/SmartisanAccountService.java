/*
 * Bound service that gives the system the binder of a new SmartisanAccountAuthenticator created on
 * each bind.
 */
package com.draberen.common.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SmartisanAccountService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		SmartisanAccountAuthenticator authenticator = new SmartisanAccountAuthenticator(
				this);
		return authenticator.getIBinder();
	}

}
