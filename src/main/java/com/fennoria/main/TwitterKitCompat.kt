package com.fennoria.main

/**
 * Twitter Kit of the flavor (Koin single). No flavor built here brings Twitter Kit.
 */
interface TwitterKitCompat

/**
 * Without Twitter Kit.
 */
class TwitterKitCompatDefaultImpl : TwitterKitCompat
