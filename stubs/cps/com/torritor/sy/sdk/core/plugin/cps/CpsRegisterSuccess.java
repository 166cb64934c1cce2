/*
 * Stand-in for the game SDK plug-in framework's event passed to a CPS plug-in (host program's API,
 * not in this project). The plug-in reads none of its members.
 */
package com.torritor.sy.sdk.core.plugin.cps;

public class CpsRegisterSuccess {
}
