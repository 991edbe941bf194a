package com.fennoria.core;

/**
 * Empty abstract class: it has no members and cannot be instantiated.
 */
public abstract class OAuthActivityAlias {

}
