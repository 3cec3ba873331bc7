/*
 * Sent in the config query by its constant name.
 */
package com.zaldaren.adhandler.obj;

public enum Gender
{
    MALE, FEMALE, UNKNOWN
}
