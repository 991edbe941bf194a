/*
 * Empty marker class with no fields or methods.
 */
package com.fennoria;

public class DataBindingInfo {
}
