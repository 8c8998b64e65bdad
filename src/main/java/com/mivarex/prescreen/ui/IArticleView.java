/*
 * Callbacks through which loaded article data, an access token or a load failure reach a view.
 */
package com.mivarex.prescreen.ui;

import com.mivarex.prescreen.model.BSAccessTokenInfo;
import com.mivarex.prescreen.model.BSArticleInfo;

public interface IArticleView {

	public void showArticleData(BSArticleInfo result);

	public void showTokenData(BSAccessTokenInfo result);

	public void showLoadFailMsg(Exception exception);
}
