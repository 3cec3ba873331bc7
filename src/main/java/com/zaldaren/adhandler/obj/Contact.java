/*
 * Immutable contact record holding its id, photo id and first name as strings.
 */
package com.zaldaren.adhandler.obj;

public class Contact
{
    public final String id;
    public final String photoId;
    public final String firstName;

    public Contact(String id, String photoId, String firstName)
    {
        this.id = id;
        this.photoId = photoId;
        this.firstName = firstName;
    }
}
