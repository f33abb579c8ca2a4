// Stand-in for the game framework's routing annotation (no registry serves it).
package com.taurus.core.routes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionKey {
	/** The command this method answers. */
	String value();

	/** 1: the action takes (Session, ITObject, int gid) and needs no player. */
	int validate() default 0;
}
