/*
 * Callback pair: a response string on success, an exception on failure.
 */
package com.mivarex.prescreen.view.imp;

public interface IDislikeListener {
    void getResponse(String response);

    void onFailure(Exception e);
}
