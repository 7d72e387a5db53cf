package it.drasalor.androidapp.view.fragment;

/**
 * extend the fragment lifecycle with some additional events
 *
 */
public interface FragmentEventExtension {
	/**
	 * call if you switch to a fragment
	 */
	public void onSwitch();
}
