/*
 * Lets fragments send their host a message id with varargs.
 */
package com.valdador.android;

public interface OnFragmentInteractionListener {
	void onFragmentInteraction(int messageId, Object... args);
}
