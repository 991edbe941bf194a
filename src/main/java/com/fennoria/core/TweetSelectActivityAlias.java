package com.fennoria.core;

public abstract class TweetSelectActivityAlias {

}
