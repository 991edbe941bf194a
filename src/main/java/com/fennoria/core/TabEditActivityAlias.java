package com.fennoria.core;

/**
 * The name under which the manifest declares an activity-alias of the TabEdit screen, so that core
 * code can start that screen without depending on the module that holds it.
 */
public abstract class TabEditActivityAlias {

}
