/*
 * IM group-join hook; CloudSdk.joinLiveRoom only stores it.
 */
package com.sq.sdk.zennorio;

public interface IImJoinGroupListener {
}
