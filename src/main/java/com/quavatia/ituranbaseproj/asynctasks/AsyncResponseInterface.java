package com.quavatia.ituranbaseproj.asynctasks;

/**
 * Callback used by the tasks instead of a Handler when one is set.
 */
public interface AsyncResponseInterface {
	
	//receives the result of an async task
	public void handleAsyncResponse(ResponseHolder responseObject);

}
