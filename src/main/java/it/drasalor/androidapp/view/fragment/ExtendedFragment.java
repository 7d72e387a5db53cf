package it.drasalor.androidapp.view.fragment;

/**
 * define additional fragment methods used for the drasalor app
 *
 */
public interface ExtendedFragment {

	/**
	 * return whether the fragment is visible or not
	 * @return visible or not
	 */
	public boolean isFragmentVisible();
}
