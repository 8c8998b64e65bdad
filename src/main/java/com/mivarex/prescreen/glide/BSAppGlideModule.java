/*
 * Extends Glide's AppGlideModule without overriding any of its methods.
 */
package com.mivarex.prescreen.glide;

import com.bumptech.glide.module.AppGlideModule;

public class BSAppGlideModule extends AppGlideModule {
}
