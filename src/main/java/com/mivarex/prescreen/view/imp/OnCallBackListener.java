/*
 * Generic no-argument callback with a single method, usable as a lambda.
 */
package com.mivarex.prescreen.view.imp;

public interface OnCallBackListener {
    void callback();
}
