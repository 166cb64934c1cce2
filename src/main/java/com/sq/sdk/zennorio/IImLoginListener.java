/*
 * IM login hook; CloudSdk.loginWithIM only stores it.
 */
package com.sq.sdk.zennorio;

public interface IImLoginListener {
}
