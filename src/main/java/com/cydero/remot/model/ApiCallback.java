package com.cydero.remot.model;

/**
 * Receives either a result of type T or a GeneralException describing the failure.
 */
public interface ApiCallback<T> {
	void onSuccess(T t);
	void onError(GeneralException ex);
}
