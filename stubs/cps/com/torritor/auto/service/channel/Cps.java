/*
 * Stand-in for the game SDK plug-in framework's marker of a CPS plug-in (host program's API, not in
 * this project and served by no registry). The framework loads only classes that carry it.
 */
package com.torritor.auto.service.channel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Cps {
    int checkReportChannel();

    int sdkLogChannelType();
}
