/*
 * Stand-in for the game SDK framework's entity passed to a CPS plug-in's role report (host
 * program's API, not in this project). The plug-in reads none of its members.
 */
package com.torritor.sy.sdk.core.entity;

public class RoleMessage {
}
