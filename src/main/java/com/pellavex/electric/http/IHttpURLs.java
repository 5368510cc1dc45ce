/*
 * Callbacks for a version request; UpdateVersion calls them on its worker thread.
 */
package com.pellavex.electric.http;

/**
 * Answers of a request to the version service.
 */
public interface IHttpURLs {
	void despatch(Object o);

	void despatch(Object o1, Object o2);

	void handleErrorInfo(String err);
}
