/*
 * Bundles one server call's method, parameters and delegate in public, mutable fields; StormApi
 * adds parameters to a call before it is sent.
 */
package com.belratix.base;

/** One server call waiting in StormApiBase's queue or running on its own thread. */
public class ApiCall {
	public String method;
	public StormHashMap parameters;
	public StormApiRequestDelegate delegate;
	public boolean synchronously;

	public ApiCall(String method, StormHashMap parameters, StormApiRequestDelegate delegate) {
		this.method = method;
		this.parameters = parameters;
		this.delegate = delegate;
	}
}
