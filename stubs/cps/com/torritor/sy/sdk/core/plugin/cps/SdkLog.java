/*
 * Stand-in for the game SDK plug-in framework's log mark on a CPS plug-in's callbacks (host
 * program's API, not in this project). Called members only.
 */
package com.torritor.sy.sdk.core.plugin.cps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SdkLog {
    int value();

    boolean active() default false;
}
