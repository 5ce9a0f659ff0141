/*
 * Callbacks to close the tab stack or switch to the call-alert or centers-details screens by
 * index.
 */
package com.quavatia.ituranbaseproj;

public interface OnChangeFragmentListener {
	
	public void closeStackTabs(boolean backToTop);

	public void changeToCallAlert(int stolenIndex);
	
	public void changeToCentersDetails(int pos);


}
