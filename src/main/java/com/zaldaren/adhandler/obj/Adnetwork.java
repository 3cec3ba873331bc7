/*
 * Immutable pair of a network id and its param1, built from one config entry.
 */
package com.zaldaren.adhandler.obj;

/**
 * One ad network of the config: its id and param1, the network's own app id or key.
 */
public class Adnetwork
{
    public final int id;
    public final String param1;

    public Adnetwork(int id, String param1)
    {
        this.id = id;
        this.param1 = param1;
    }
}
