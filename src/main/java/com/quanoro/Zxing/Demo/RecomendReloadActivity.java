/*
 * Reuses the load-failure screen of ReloadLoadActivity, but a retry sends the recommend-feed
 * reload broadcast instead.
 */
package com.quanoro.Zxing.Demo;

/**
 * 推荐加载失败页，重新加载时切回RecommendActivity
 *
 */
public class RecomendReloadActivity extends ReloadLoadActivity {

	@Override
	protected String reloadAction() {
		return "changeReload1RadioRecomend";
	}
}
