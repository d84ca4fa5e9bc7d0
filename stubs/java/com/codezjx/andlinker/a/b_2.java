// Stand-in for AndLinker's @RemoteInterface (obfuscated a.b_2): marks an interface whose methods a
// registered object answers across the binder.
package com.codezjx.andlinker.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface b_2 {
}
