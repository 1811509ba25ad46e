/*
 * Stand-in, for the compiler only: the phone's hidden telephony interface, declared with just the
 * three methods that IgnoreCallService calls. At run time the platform's own ITelephony is loaded
 * in its place, and the service gets it from ServiceManager.getServiceStub.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
	boolean endCall() throws RemoteException;

	void answerRingingCall() throws RemoteException;

	void silenceRinger() throws RemoteException;
}
