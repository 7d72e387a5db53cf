package it.drasalor.androidapp.view.adapter;

/**
 * Lets a pager adapter react before the visible page changes.
 */
public interface AdapterEventExtension {
	/**
	 * Notifies that the pager is about to switch to the given position.
	 * 
	 * @param position the position of the upcoming page
	 */
	public void onFragmentWillChange(int position);
}
