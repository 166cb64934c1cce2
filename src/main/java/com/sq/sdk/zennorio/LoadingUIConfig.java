/*
 * Optional look of the player screen's loading view. A startLoadingView replaces it whole;
 * otherwise each non-zero value restyles the default CloudPlayLoadingView.
 */
package com.sq.sdk.zennorio;

import com.zallevan.client.widget.BaseStartLoadingView;

public class LoadingUIConfig {
    public BaseStartLoadingView startLoadingView;
    public int loadingLayoutBackgroundResId;
    public int tipsGifIconResId;
    public int tipsPngIconResId;
    public String tipsText;
    public int tipsTextColor;
    /** In sp. */
    public float tipsTextSize;
    public int progressGifThumbResId;
    public int progressPngThumbResId;
}
